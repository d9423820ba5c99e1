package com.dorletra

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import com.qn.device.constant.CheckStatus
import com.qn.device.listener.QNResultCallback
import com.qn.device.model.DecodedFileData
import com.qn.device.out.QNBleApi
import com.qn.device.utils.SdkConstants
import devices.DeviceInput
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugins.GeneratedPluginRegistrant
import org.json.JSONObject
import org.junit.After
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
import testing.idleFor
import testing.invokeMethod
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * QN scales through the plugin as the app registers it. The QN SDK's licence check refuses (its
 * config file is absent); behind it, the test hands the SDK a config of its own and the scale is the
 * stand-in's (device input "qn").
 */
@RunWith(RobolectricTestRunner::class)
class QNScaleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val engine = FlutterEngine(app)
    private val events = mutableMapOf<String, MutableList<JSONObject>>()
    private val shown = mutableListOf<String>()
    private val mac = "F0:00:00:00:00:01"

    @Before
    fun start() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        DeviceInput.shown = java.util.function.Consumer { shown.add(it) }
        GeneratedPluginRegistrant.registerWith(engine)
        engine.plugins.attachToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))
        for (channel in listOf("aircare_devices_stream", "state_changed_stream", "connection_state_stream", "weight_data_stream",
                "fat_data_stream", "settings_status_stream")) {
            engine.dartExecutor.listen(channel, null, JsonSink { events.getOrPut(channel) { mutableListOf() } += it })
        }
        idle()
    }

    /** The SDK's own package check, run on the config that [appId] stands for ("" for none). */
    private fun packageCheck(appId: String) {
        SdkConstants.update(DecodedFileData(appId, "", if (appId.isEmpty()) 0 else 1, 1))
        QNBleApi::class.java.getDeclaredMethod("verifyPackage", QNResultCallback::class.java).apply { isAccessible = true }
            .invoke(QNBleApi.getInstance(app), QNResultCallback { _, _ -> })
    }

    @After
    fun stop() = packageCheck("")

    private fun call(method: String, arguments: Any? = null, channel: String = "scale_control"): List<Any?> =
        engine.invokeMethod(channel, method, arguments).also { idle() }.values

    private fun device(event: String, json: String) {
        DeviceInput.send("qn", event, json)
        idle()
    }

    private fun events(channel: String, key: String) = events[channel].orEmpty().map { it.get(key) }

    private fun syncUser(appMode: Int) = call("syncUser", mapOf("sex" to 1, "age" to 30, "dateOfBirth" to 631152000000L,
        "weight" to 72, "height" to 170, "adc" to 500, "appMode" to appMode))

    @Test
    fun theLicenceCheckRefusesAndQnScalesStayBehindIt() {
        val result = CompletableFuture<Int>()
        QNBleApi.getInstance(app).initSdk(Constants.DARA_2_APP_ID, Constants.DARA_2_CONFIG_FILE_PATH) { code, _ -> result.complete(code) }
        assertEquals(CheckStatus.ERROR_FIRST_DATA_FILE_URI.code, result.get(10, TimeUnit.SECONDS))
        assertEquals(listOf(true), call("startScan", channel = "scan_control"))
        device("scan", """{"address":"$mac","name":"QN-Scale","rssi":-50}""")
        assertNull(events["aircare_devices_stream"])
        assertEquals(listOf(false), call("connectDevice", mapOf("address" to mac, "name" to "QN-Scale")))
    }

    /** One scale session (the SDK keeps its connection receivers for the process, so one test connects). */
    @Test
    fun behindTheCheckAQnScaleIsFoundConnectedMeasuredOnceAndDisconnected() {
        packageCheck(Constants.DARA_2_APP_ID)
        syncUser(0)
        assertEquals(listOf(true), call("startScan", channel = "scan_control"))
        device("scan", """{"address":"$mac","name":"QN-Scale","rssi":-50}""")
        assertEquals("$mac QN-Scale -50", events["aircare_devices_stream"]!!.single().let { "${it["address"]} ${it["name"]} ${it["rssi"]}" })

        assertEquals(listOf(true), call("connectDevice", mapOf("address" to mac, "name" to "QN-Scale")))
        assertEquals(listOf(4, 1, 2, 3), events("state_changed_stream", "state"))
        assertEquals(listOf(true), call("isConnected"))
        assertEquals("""{"device":"qn","received":"user","data":{"height":170,"gender":1,"birthday":631152000000,"athleteType":0}}""", shown.last())

        for (weight in listOf(72.5, 72.5, 72.6)) device("weight", """{"weight":$weight}""")
        assertEquals(listOf(725.0, 726.0), events("weight_data_stream", "weight"))
        device("measure", """{"items":{"1":72.5,"2":25.1,"21":20.0,"13":29.0,"24":18.0}}""")
        val body = events["fat_data_stream"]!!.single()
        mapOf("weight" to 725.0, "muscleRate" to 40.0, "standardWeight" to 63.0, "controlWeight" to 9.5, "fatMass" to 14.5,
            "fatFreeMass" to 58.0, "proteinMass" to 13.05, "basalMetabolicRate" to 1698.9045).forEach { (key, value) -> assertEquals(key, value, body.getDouble(key), 1e-9) }
        assertEquals(listOf(27, 26, 29, 20), events("settings_status_stream", "status"))
        // Mostly zeros is an ADC error: no body data.
        device("measure", """{"items":{${(1..21).joinToString(",") { "\"$it\":0.0" }}}}""")
        assertEquals(1, events["fat_data_stream"]!!.size)
        assertEquals(21, events("settings_status_stream", "status").last())

        // Pregnancy mode (the scale is connected again for it) keeps only weight, BMI and segments.
        syncUser(2)
        idleFor(500)
        assertEquals(listOf(4, 1, 2, 3, 0, 4, 1, 2, 3), events("state_changed_stream", "state"))
        device("measure", """{"items":{"1":72.5,"2":25.1,"21":20.0,"101":3.0}}""")
        val pregnant = events["fat_data_stream"]!!.last()
        assertEquals("725.0 25.1 3.0", "${pregnant.getDouble("weight")} ${pregnant.getDouble("bmi")} ${pregnant.getDouble("rightArmMuscleWeightIndex")}")
        assertEquals(0.0, pregnant.getDouble("fatRate") + pregnant.getDouble("fatMass") + pregnant.getDouble("basalMetabolicRate"), 0.0)
        assertEquals(2, events["fat_data_stream"]!!.size)
        call("syncUnit", mapOf("unit" to 1))
        idleFor(500)
        assertEquals("""{"device":"qn","received":"unit","data":1}""", shown[shown.size - 2])

        assertEquals(listOf(true), call("disconnectDevice"))
        idleFor(500)
        assertEquals(0, events("state_changed_stream", "state").last())
        assertEquals(listOf(false), call("isConnected"))

        // A connect that fails (no scale in range) is no longer in progress: a unit set then reaches the scale when it connects.
        assertEquals(listOf(false), call("connectDevice", mapOf("address" to "F0:00:00:00:00:02", "name" to "QN-Scale")))
        call("syncUnit", mapOf("unit" to 2))
        assertEquals(listOf(true), call("connectDevice", mapOf("address" to mac, "name" to "QN-Scale")))
        assertEquals("""{"device":"qn","received":"unit","data":2}""", shown[shown.size - 2])
    }
}
