/*
 * Exercises the Atria 2.0 watch through WatchPlugin's method and event channels. Each test
 * announces a watch on the zeroner device input, connects, feeds records, then reads replies or
 * syncDevice events. call and device both idle the main looper after acting, so replies and side
 * effects are in place when the next line reads them. A shadow of TelecomManager counts endCall
 * invocations, so the hang-up key can be checked without a real call.
 */
package com.example.watch_flutter_plugin

import android.Manifest
import android.telecom.TelecomManager
import devices.DeviceInput
import io.flutter.embedding.engine.FlutterEngine
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelecomManager
import testing.JsonSink
import testing.idleFor
import testing.invokeMethod
import java.util.Calendar

/** The Atria 2.0 jobs through the plugin's channels as the app registers them, on the zeroner stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = FlutterApp::class, shadows = [Atria20PluginTest.Telecom::class])
class Atria20PluginTest {
    /** Counts the calls that the app ends. */
    @Implements(TelecomManager::class)
    class Telecom : ShadowTelecomManager() {
        @Implementation
        override fun endCall(): Boolean {
            // ended lives in the companion, so every instance and every test shares it; a test
            // that reads it resets it first.
            ended++
            return true
        }

        companion object {
            var ended = 0
        }
    }

    private lateinit var engine: FlutterEngine
    private val today = Calendar.getInstance()
    /**
     * A JSON fragment of today's year, month and day; Calendar.MONTH counts from 0, hence the + 1.
     */
    private val date = """"year":${today.get(Calendar.YEAR)},"month":${today.get(Calendar.MONTH) + 1},"day":${today.get(Calendar.DAY_OF_MONTH)}"""

    @Before
    fun startApp() {
        engine = startWatchApp()
        idleFor()
    }

    private fun call(method: String, arguments: Any? = null): Any? =
        engine.invokeMethod(WatchPlugin.CHANNEL_NAME, method, arguments).also { idleFor() }.value

    private fun device(event: String, json: String) {
        DeviceInput.send("zeroner", event, json)
        idleFor()
    }

    private fun connect(mac: String): JSONObject {
        device("watch", """{"mac":"$mac","name":"ATRIA 2.0","model":"AT20","swversion":"2.1.3"}""")
        // The reply is a JSON string whose state field reports the connection result.
        return JSONObject(call("connectToDevice", mapOf("deviceMac" to mac, "deviceName" to "ATRIA 2.0", "gender" to true,
            "age" to 30, "height" to 175.0, "weight" to 70.0)) as String)
    }

    @Test
    fun connectToDeviceReadsTheFirmware() {
        val state = connect("D0:20:00:00:00:01")
        assertEquals(1, state.getInt("state"))
        assertEquals("2.1.3", call("getWristbandVersion"))
        assertEquals(true, call("isConnected"))
    }

    @Test
    fun syncDeviceSendsTheWatchRecordsAsTheAppsData() {
        connect("D0:20:00:00:00:02")
        device("daily", """{$date,"steps":4200,"calorie":150.5,"distance":3.2}""")
        // The 09:00 record has no avg_bpm, so only 55 and 60 reach the heart-rate data below. Its
        // calorie 5.5 becomes the 5500.0 checked on the step data.
        device("health", """[{$date,"hour":1,"min":0,"avg_bpm":55,"spo2":97,"temperDef":3650,"temperBody":3600,"sleep":"[3,3,3,4,4]"},
            {$date,"hour":1,"min":5,"avg_bpm":60,"sleep":"[4,4,7,7,6]"},
            {$date,"hour":9,"min":0,"step":120,"calorie":5.5,"distance":0.08,"dbp":80,"sbp":120}]""")
        device("rri", """{$date,"hour":1,"minute":0,"rawData":[980,1010,995]}""")
        val sync = JsonSink().also { engine.dartExecutor.listen("syncDevice", null, it) }
        idleFor(5000)
        val byType = sync.events.groupBy { it.getInt("dataType") }
        assertEquals(4200, byType[11]!!.single().getInt("step"))
        assertEquals(listOf(55, 60), byType[14]!!.single().getJSONArray("heartRateData").let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("heartRate") } })
        assertEquals(5500.0, byType[12]!!.single().getJSONArray("stepData").getJSONObject(0).getDouble("calories"), 0.01)
        // The expected 36.5 matches temperDef 3650 divided by 100, not temperBody 3600.
        assertEquals(36.5, byType[19]!!.single().getJSONArray("temperatureData").getJSONObject(0).getDouble("tempBody"), 0.001)
        val sleep = byType[13]!!.single().getJSONArray("sleepData").getJSONObject(0)
        // Each entry in a sleep string counts as one minute. Three 3s give 180 s deep, four 4s
        // give 240 s light, and two 7s give 120 s rem.
        assertEquals("180 240 120", "${sleep.getInt("deepSleep")} ${sleep.getInt("lightSleep")} ${sleep.getInt("remSleep")}")
        val last = sync.events.last()
        assertEquals("100 101", "${last.getInt("progressData")} ${last.getInt("progressState")}")
    }

    private fun heartRates(events: List<JSONObject>) = events.filter { it.getInt("dataType") == 14 }
        .flatMap { e -> e.getJSONArray("heartRateData").let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("heartRate") } } }

    @Test
    fun aSecondSyncResumesAfterTheLastRecordSynced() {
        connect("D0:20:00:00:00:05")
        device("health", """[{$date,"hour":10,"min":0,"avg_bpm":70},{$date,"hour":10,"min":5,"avg_bpm":75}]""")
        val first = JsonSink().also { engine.dartExecutor.listen("syncDevice", null, it) }
        idleFor(3000)
        assertEquals(listOf(70, 75), heartRates(first.events))
        // Cancelling ends the first sync, so the next listen starts a second one.
        engine.dartExecutor.cancel("syncDevice", null)
        // Only a record after the last synced one is added, and the second sync must send just
        // that one: 80, not 70 and 75 again.
        device("health", """{$date,"hour":10,"min":10,"avg_bpm":80}""")
        val second = JsonSink().also { engine.dartExecutor.listen("syncDevice", null, it) }
        idleFor(3000)
        assertEquals(listOf(80), heartRates(second.events))
    }

    @Test
    fun aSyncStoppedAtOnceLeavesTheWatchConnected() {
        connect("D0:20:00:00:00:06")
        val watches = WatchManager.getInstance(RuntimeEnvironment.getApplication())
        // startSync is followed at once by stopSync. The 20 s idle gives any delayed work time to
        // run before the connection is checked.
        watches.startSync()
        watches.stopSync()
        idleFor(20_000)
        assertEquals(true, call("isConnected"))
    }

    @Test
    fun handAndUnitsGoThroughTheWatchSettings() {
        connect("D0:20:00:00:00:03")
        assertEquals(false, call("getHand"))
        assertEquals(null, call("setHand", true))
        assertEquals(true, call("getHand"))
        assertEquals(null, call("setUnits", mapOf("isImperial" to true, "isFahrenheit" to true)))
        // The units JSON reflects the two flags just set. getHand is read again to show that
        // setUnits left the hand alone.
        assertEquals("""{"isImperial":true,"isFahrenheit":true}""", call("getUnits"))
        assertEquals(true, call("getHand"))
    }

    @Test
    fun keyCodeNineHangsUpThePhone() {
        connect("D0:20:00:00:00:04")
        // Ending a call needs ANSWER_PHONE_CALLS, so it is granted before the keys are sent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS)
        Telecom.ended = 0
        // Key code 8 must not end a call; only 9 does.
        device("key", """{"keyCode":8}""")
        assertEquals(0, Telecom.ended)
        device("key", """{"keyCode":9}""")
        assertEquals(1, Telecom.ended)
    }
}
