package com.dorletra

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import com.dorletra.adapters.Dara2Adapter
import com.qn.device.constant.CheckStatus
import com.qn.device.listener.QNBleConnectionChangeListener
import com.qn.device.listener.QNScaleDataListener
import com.qn.device.out.QNBleApi
import com.qn.device.out.QNBleDevice
import com.qn.device.out.QNScaleData
import com.qn.device.out.QNScaleItemData
import devices.DeviceInput
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugins.GeneratedPluginRegistrant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.JsonSink
import testing.idle
import testing.invokeMethod
import unnamed.Constants
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * QN scales through the plugin as the app registers it. The QN SDK's licence check refuses (its
 * config file is absent), so the scale's own callbacks are played behind it, on the Dara2Adapter
 * that connectDevice makes.
 */
@RunWith(RobolectricTestRunner::class)
class QNScaleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val engine = FlutterEngine(app)
    private val events = mutableMapOf<String, MutableList<JSONObject>>()
    private val scale = QNBleDevice().buildFromMac("F0:00:00:00:00:01", "QN-Scale")

    @Before
    fun start() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        GeneratedPluginRegistrant.registerWith(engine)
        engine.plugins.attachToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))
        for (channel in listOf("aircare_devices_stream", "state_changed_stream", "connection_state_stream", "weight_data_stream",
                "fat_data_stream", "settings_status_stream")) {
            engine.dartExecutor.listen(channel, null, JsonSink { events.getOrPut(channel) { mutableListOf() } += it })
        }
        idle()
    }

    private fun call(method: String, arguments: Any? = null, channel: String = "scale_control"): List<Any?> =
        engine.invokeMethod(channel, method, arguments).also { idle() }.values

    private fun events(channel: String, key: String) = events[channel].orEmpty().map { it.get(key) }

    /** Connects a QN scale (refused by the licence check) and hands back the adapter's listener of [name]. */
    private fun <T> adapterListener(name: String, appMode: Int = 0): T {
        call("syncUser", mapOf("sex" to 1, "age" to 30, "dateOfBirth" to 631152000000L, "weight" to 72, "height" to 170,
            "adc" to 500, "appMode" to appMode))
        assertEquals(listOf(false), call("connectDevice", mapOf("address" to scale.mac, "name" to "QN-Scale")))
        val plugin = engine.plugins.get(DorriroScalePlugin::class.java)
        val adapter = DorriroScalePlugin::class.java.getDeclaredField("scaleAdapter").apply { isAccessible = true }.get(plugin)
        @Suppress("UNCHECKED_CAST")
        return Dara2Adapter::class.java.getDeclaredField(name).apply { isAccessible = true }.get(adapter) as T
    }

    private fun measure(vararg items: Pair<Int, Double>) = QNScaleData(items.map { QNScaleItemData(it.first, it.second) })

    @Test
    fun theLicenceCheckRefusesAndQnScalesStayBehindIt() {
        val result = CompletableFuture<Int>()
        QNBleApi.getInstance(app).initSdk(Constants.DARA_2_APP_ID, Constants.DARA_2_CONFIG_FILE_PATH) { code, _ -> result.complete(code) }
        assertEquals(CheckStatus.ERROR_FIRST_DATA_FILE_URI.code, result.get(10, TimeUnit.SECONDS))
        assertEquals(listOf(true), call("startScan", channel = "scan_control"))
        DeviceInput.send("qn", "scan", """{"address":"F0:00:00:00:00:01","name":"QN-Scale","rssi":-50}""")
        assertNull(events["aircare_devices_stream"])
        assertEquals(listOf(false), call("connectDevice", mapOf("address" to scale.mac, "name" to "QN-Scale")))
    }

    @Test
    fun aConnectedQnScaleStreamsItsStates() {
        adapterListener<QNBleConnectionChangeListener>("connectionChangeListener").onConnected(scale)
        assertEquals(listOf(1, 2, 3), events("state_changed_stream", "state"))
        assertEquals(true, events("connection_state_stream", "isConnected").last())
        assertEquals(listOf(true), call("isConnected"))
    }

    @Test
    fun qnWeightsStreamOnlyWhenTheyChange() {
        val listener = adapterListener<QNScaleDataListener>("dataListener")
        listener.onGetUnsteadyWeight(scale, 72.5)
        listener.onGetUnsteadyWeight(scale, 72.5)
        listener.onGetUnsteadyWeight(scale, 72.6)
        assertEquals(listOf(725.0, 726.0), events("weight_data_stream", "weight"))
    }

    @Test
    fun qnMeasurementsBecomeBodyDataWithDerivedFields() {
        adapterListener<QNScaleDataListener>("dataListener").onGetScaleData(scale, measure(1 to 72.5, 2 to 25.1, 21 to 20.0, 13 to 29.0, 24 to 18.0))
        val body = events["fat_data_stream"]!!.single()
        assertEquals(725.0, body.getDouble("weight"), 1e-9)
        mapOf("muscleRate" to 40.0, "standardWeight" to 63.0, "controlWeight" to 9.5, "fatMass" to 14.5, "fatFreeMass" to 58.0,
            "proteinMass" to 13.05, "basalMetabolicRate" to 1698.9045).forEach { (key, value) -> assertEquals(key, value, body.getDouble(key), 1e-9) }
        assertEquals(listOf(27, 26, 29, 20), events("settings_status_stream", "status"))
    }

    @Test
    fun qnMeasurementsInPregnancyModeKeepOnlyWeightBmiAndSegments() {
        adapterListener<QNScaleDataListener>("dataListener", appMode = 2).onGetScaleData(scale, measure(1 to 72.5, 2 to 25.1, 21 to 20.0, 101 to 3.0))
        val body = events["fat_data_stream"]!!.single()
        assertEquals("725.0 25.1 3.0", "${body.getDouble("weight")} ${body.getDouble("bmi")} ${body.getDouble("rightArmMuscleWeightIndex")}")
        assertEquals(0.0, body.getDouble("fatRate") + body.getDouble("fatMass") + body.getDouble("basalMetabolicRate"), 0.0)
    }

    @Test
    fun aQnMeasurementOfMostlyZerosIsAnAdcError() {
        adapterListener<QNScaleDataListener>("dataListener").onGetScaleData(scale, measure(*Array(21) { it + 1 to 0.0 }))
        assertNull(events["fat_data_stream"])
        assertEquals(21, events("settings_status_stream", "status").last())
    }
}
