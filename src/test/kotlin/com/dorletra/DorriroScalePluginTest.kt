/*
 * Drives the scale plugin through its Flutter channels with an activity attached and WBYService
 * bound as Android would bind it. Scale events are put in through DeviceInput; idle then runs the
 * main looper and delivers any service start command, so their effects reach the event streams.
 * Every stream's JSON events are collected per channel, and tests compare the values read from
 * them. Connecting, syncing a user in a given app mode and then sending fat data is how the
 * body-composition results are checked.
 */
package com.dorletra

import aicare.net.cn.iweightlibrary.wby.WBYService
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Looper
import devices.DeviceInput
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugins.GeneratedPluginRegistrant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.JsonSink
import testing.invokeMethod
import java.util.concurrent.TimeUnit

/** The scale plugin as the app registers it, with an activity attached; the aicare scale is the stand-in's. */
@RunWith(RobolectricTestRunner::class)
class DorriroScalePluginTest {
    /**
     * The same application is used for the engine, the service binding and the shadows.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val engine = FlutterEngine(app)
    /**
     * Events collected for each stream channel, in the order they arrive.
     */
    private val events = mutableMapOf<String, MutableList<JSONObject>>()
    private lateinit var service: WBYService

    @Before
    fun start() {
        // The device reports Bluetooth LE and an enabled adapter, so the plugin can scan.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // As Android would: binding WBYService reaches the running service.
        service = Robolectric.setupService(WBYService::class.java)
        // Binding WBYService by component name gets this running service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, WBYService::class.java), service.onBind(null))
        // Registers every plugin, as the app's engine does.
        GeneratedPluginRegistrant.registerWith(engine)
        engine.plugins.attachToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))
        for (channel in listOf("aircare_devices_stream", "state_changed_stream", "connection_state_stream", "weight_data_stream",
                "fat_data_stream", "settings_status_stream", "result_stream")) {
            // Each stream's events are decoded as JSON and added under their channel's name.
            engine.dartExecutor.listen(channel, null, JsonSink { events.getOrPut(channel) { mutableListOf() } += it })
        }
        idle()
    }

    /** Runs the main looper; a service that the app started gets its start command, as Android would. */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(app).nextStartedService?.let { service.onStartCommand(it, 0, 1); idle() }
    }

    /**
     * Idles after the call so the answer and any events it causes are there to read.
     */
    private fun call(method: String, arguments: Any? = null, channel: String = "scale_control"): List<Any?> =
        engine.invokeMethod(channel, method, arguments).also { idle() }.values

    private fun device(event: String, json: String? = null) {
        DeviceInput.send("aicare", event, json)
        idle()
    }

    /**
     * The values of one key across a channel's events; a channel with no events gives an empty
     * list.
     */
    private fun events(channel: String, key: String) = events[channel].orEmpty().map { it.get(key) }

    /**
     * A scale must be seen in a scan before it is connected to; connectDevice answers true once.
     */
    private fun connect() {
        device("scan", """{"address":"C0:00:00:00:00:01","name":"AC-Scale","rssi":-55}""")
        assertEquals(listOf(true), call("connectDevice", mapOf("address" to "C0:00:00:00:00:01", "name" to "AC-Scale")))
    }

    /**
     * The same user each time; only appMode changes between tests.
     */
    private fun syncUser(appMode: Int) = call("syncUser", mapOf("sex" to 1, "age" to 30, "dateOfBirth" to 631152000000L,
        "weight" to 72, "height" to 170, "adc" to 500, "appMode" to appMode))

    @Test
    fun scanFindsAicareScalesUntilStopped() {
        assertEquals(listOf(true), call("startScan", channel = "scan_control"))
        device("scan", """{"address":"C0:00:00:00:00:01","name":"AC-Scale","rssi":-55}""")
        val found = events["aircare_devices_stream"]!!.single()
        assertEquals("C0:00:00:00:00:01 AC-Scale -55", "${found["address"]} ${found["name"]} ${found["rssi"]}")
        // The hardware info carries manufacturer data with the address's hex digits, without
        // colons.
        assertEquals("manufacturer_data:{44204=C00000000001}", found["miscHWInfo"])
        assertEquals(listOf(true), call("stopScan", channel = "scan_control"))
        device("scan", """{"address":"C0:00:00:00:00:02","name":"AC-Scale","rssi":-55}""")
        // After stopScan, a new scale no longer appears.
        assertEquals(1, events["aircare_devices_stream"]!!.size)
    }

    @Test
    fun connectDeviceAnswersOnceAndStreamsTheConnection() {
        connect()
        // The state stream is expected to go through 4, 1, 2, 3 while connecting.
        assertEquals(listOf(4, 1, 2, 3), events("state_changed_stream", "state"))
        assertEquals(true, events("connection_state_stream", "isConnected").last())
        assertEquals(listOf(true), call("isConnected"))
    }

    @Test
    fun disconnectDeviceAnswersOnceAndTheStateFollows() {
        connect()
        assertEquals(listOf(true), call("disconnectDevice"))
        // The disconnected state only arrives after two seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        assertEquals(0, events("state_changed_stream", "state").last())
        assertEquals(false, events("connection_state_stream", "isConnected").last())
        assertEquals(listOf(false), call("isConnected"))
    }

    @Test
    fun afterReInitBleServicesEachScaleEventArrivesOnce() {
        connect()
        assertEquals(listOf(true), call("reInitBleServices"))
        assertEquals(listOf(true), call("startScan", channel = "scan_control"))
        connect()
        device("weight", """{"weight":802}""")
        device("fat", FAT)
        // After the BLE services are set up again, one weight event gives one entry; without that,
        // duplicate listeners would give more than one.
        assertEquals(listOf(802.0), events("weight_data_stream", "weight"))
        assertEquals(1, events["fat_data_stream"]!!.size)
    }

    @Test
    fun syncUnitAndSyncUserReachTheScale() {
        connect()
        val shown = mutableListOf<String>()
        // Records what the scale is shown as receiving from the plugin.
        DeviceInput.shown = java.util.function.Consumer { shown.add(it) }
        assertEquals(listOf(true), call("syncUnit", mapOf("unit" to 1)))
        assertEquals(listOf(true), syncUser(0))
        assertEquals(listOf("""{"device":"aicare","received":"unit","data":1}""",
            """{"device":"aicare","received":"user","data":{"id":1,"sex":1,"age":30,"height":170,"weight":72,"adc":500}}"""), shown)
        // App mode 7 answers "error 1001" instead of true.
        assertEquals(listOf("error 1001"), syncUser(7))
    }

    @Test
    fun measurementsStreamWeightStatusAndResult() {
        connect()
        device("weight", """{"weight":725}""")
        device("status", """{"status":5}""")
        device("result", """{"index":2,"result":"done"}""")
        // The weight comes through as a double, 725.0.
        assertEquals(listOf(725.0), events("weight_data_stream", "weight"))
        assertEquals(listOf(5), events("settings_status_stream", "status"))
        assertEquals("2 done", events["result_stream"]!!.single().let { "${it["resultIndex"]} ${it["result"]}" })
    }

    @Test
    fun fatDataInGeneralModeHasTheBasalMetabolicRate() {
        connect()
        syncUser(0)
        device("fat", FAT)
        val fat = events["fat_data_stream"]!!.single()
        // protein mass is pp% of the weight in kilograms: 18 / 100 × 72.5 = 13.05; the muscle rate
        // is 55 / 72.5 × 100 ≈ 75.86.
        assertEquals(1698.9045, fat.getDouble("basalMetabolicRate"), 1e-9)
        assertEquals(55.0 / 72.5 * 100, fat.getDouble("muscleRate"), 1e-9)
        assertEquals("20.0 55.0 8.0 55.0 13.05", listOf("fatRate", "moisture", "viscelarFat", "muscleMass", "proteinMass").joinToString(" ") { "${fat.getDouble(it)}" })
    }

    /**
     * Connects, syncs a user in the given app mode, sends one fat event and returns the single fat
     * result.
     */
    private fun fatJson(appMode: Int, fat: String = FAT): JSONObject {
        connect()
        syncUser(appMode)
        device("fat", fat)
        return events["fat_data_stream"]!!.single()
    }

    @Test
    fun fatDataInAthleteModeCorrectsFatMoistureAndBodyAge() {
        // App mode 1 corrects the raw values: fat rate 20 becomes 16.1, moisture 55 becomes 57.2
        // and viscelarFat 8 becomes 6, while the basal rate stays the same as in general mode.
        val fat = fatJson(1)
        assertEquals(16.1, fat.getDouble("fatRate"), 1e-9)
        assertEquals(57.2, fat.getDouble("moisture"), 1e-9)
        assertEquals(6.0, fat.getDouble("viscelarFat"), 1e-9)
        assertEquals(1698.9045, fat.getDouble("basalMetabolicRate"), 1e-9)
    }

    @Test
    fun athleteBodyAgeOfOneToThreeBecomesOneAndLowFatStopsAtZero() {
        // uvi 2 comes out as viscelarFat 1, and a bfr of 3 is corrected down to 0 rather than
        // below it.
        val fat = fatJson(1, FAT.replace("\"uvi\":8", "\"uvi\":2").replace("\"bfr\":20", "\"bfr\":3"))
        assertEquals(1.0, fat.getDouble("viscelarFat"), 1e-9)
        assertEquals(0.0, fat.getDouble("fatRate"), 1e-9)
    }

    @Test
    fun fatDataInPregnancyModeHasOnlyWeightAndBmi() {
        val fat = fatJson(2)
        // App mode 2 keeps only the weight, here 725.0 as sent, and the BMI; the other values are
        // 0.
        assertEquals("725.0 24.5", "${fat.getDouble("weight")} ${fat.getDouble("bmi")}")
        assertEquals(0.0, fat.getDouble("fatRate") + fat.getDouble("basalMetabolicRate") + fat.getDouble("muscleMass"), 0.0)
    }

    companion object {
        /**
         * The raw fat event the tests send; tests change single fields with replace, so each key
         * must appear exactly as written here.
         */
        const val FAT = """{"weight":725,"bmi":24.5,"bfr":20,"sfr":15,"uvi":8,"rom":40,"bm":3,"vwc":55,"age":30,"pp":18}"""
    }
}
