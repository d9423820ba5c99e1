/*
 * Runs the Atria 3b watch through WatchPlugin's channels on the yucheng device input, covering
 * connecting, device info, settings, realtime sport and history sync. Messages the plugin sends to
 * the watch are captured through DeviceInput.shown into shown and read back by name with setting.
 * Each helper idles the main looper after acting. connect announces an E86 before calling
 * connectToDevice, so the watch is already visible when the plugin looks for it.
 */
package com.example.watch_flutter_plugin

import devices.DeviceInput
import io.flutter.embedding.engine.FlutterEngine
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.JsonSink
import testing.idleFor
import testing.invokeMethod

/** The Atria 3b jobs through the plugin's channels as the app registers them, on the yucheng stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = FlutterApp::class)
class Atria3bPluginTest {
    private lateinit var engine: FlutterEngine
    private val shown = mutableListOf<String>()
    private val now = System.currentTimeMillis()

    @Before
    fun startApp() {
        // Set before the app starts, so messages sent while it connects are captured too.
        DeviceInput.shown = java.util.function.Consumer { shown.add(it) }
        engine = startWatchApp()
        idleFor()
    }

    private fun call(method: String, arguments: Any? = null): Any? =
        engine.invokeMethod(WatchPlugin.CHANNEL_NAME, method, arguments).also { idleFor() }.value

    private fun device(event: String, json: String) {
        DeviceInput.send("yucheng", event, json)
        idleFor()
    }

    /** The values of the settings shown by the watch, by name. */
    private fun setting(name: String) = shown.map { JSONObject(it) }.filter { it.getString("received") == name }
        .map { s -> s.getJSONArray("data").let { a -> (0 until a.length()).map { a.getInt(it) } } }.single()

    private fun connect(mac: String): JSONObject {
        device("watch", """{"mac":"$mac","name":"E86","rssi":-50,"deviceId":3,"deviceVersion":"1.27","deviceBatteryState":1,"deviceBatteryValue":80}""")
        return JSONObject(call("connectToDevice", mapOf("deviceMac" to mac, "deviceName" to "E86", "gender" to true,
            "age" to 30, "height" to 175.0, "weight" to 70.0)) as String)
    }

    @Test
    fun connectToDeviceAnswersConnected() {
        assertEquals(1, connect("E8:6B:00:00:00:01").getInt("state"))
        assertEquals(true, call("isConnected"))
        // Height 175, weight 70 and age 30 pass through unchanged, while gender true arrives as 0.
        assertEquals(listOf(175, 70, 0, 30), setting("userInfo"))
    }

    @Test
    fun deviceInfoAndVersion() {
        connect("E8:6B:00:00:00:02")
        // The info JSON comes from the fields of the announced watch, with the battery fields
        // renamed.
        assertEquals("""{"deviceId":3,"deviceVersion":"1.27","batteryState":1,"batteryValue":80}""", call("getDeviceInfo"))
        assertEquals("1.27", call("getWristbandVersion"))
    }

    @Test
    fun settingsReachTheWatch() {
        connect("E8:6B:00:00:00:03")
        assertEquals(null, call("settingHeartMonitor", mapOf("mode" to 2, "intervalTime" to 10)))
        assertEquals(null, call("settingHeartAlarm", mapOf("on" to 1, "highHeart" to 150, "lowHeart" to 45)))
        assertEquals(null, call("settingLongsite", mapOf("time1StartHour" to 9, "time1StartMin" to 0, "time1EndHour" to 12,
            "time1EndMin" to 0, "time2StartHour" to 14, "time2StartMin" to 0, "time2EndHour" to 18, "time2EndMin" to 30,
            "intervalTime" to 60, "repeat" to 31)))
        assertEquals(listOf(2, 10), setting("heartMonitor"))
        assertEquals(listOf(1, 150, 45), setting("heartAlarm"))
        assertEquals(listOf(9, 0, 12, 0, 14, 0, 18, 30, 60, 31), setting("longsite"))
        // Without intervalTime, the call answers with the error code error-setting-long-site.
        assertEquals("error error-setting-long-site", call("settingHeartMonitor", mapOf("mode" to 2)))
    }

    @Test
    fun sportRealtimeStreamsUntilStopped() {
        connect("E8:6B:00:00:00:04")
        // The stream is opened with 200003, and only stopSportRealtime with that same value ends
        // it; 123 answers false.
        val sport = JsonSink().also { engine.dartExecutor.listen("startSportRealtime", 200003, it) }
        idleFor()
        device("sport", """{"dataType":1536,"sportHeart":120}""")
        assertEquals(1, sport.events.size)
        assertEquals(true, call("stopSportRealtime", 200003))
        device("sport", """{"dataType":1536,"sportHeart":121}""")
        // After the stop, the second reading is not forwarded.
        assertEquals(1, sport.events.size)
        assertEquals(false, call("stopSportRealtime", 123))
    }

    @Test
    fun syncDeviceSendsTheHistoryAsTheAppsData() {
        connect("E8:6B:00:00:00:05")
        device("health", """{"heartValue":72,"hrvValue":40,"cvrrValue":5,"OOValue":97,"stepValue":3100,"DBPValue":78,"SBPValue":121,
            "tempIntValue":36,"tempFloatValue":6,"respiratoryRateValue":16,"startTime":$now}""")
        device("steps", """{"sportStartTime":$now,"sportEndTime":${now + 600_000},"sportStep":900,"sportCalorie":40,"sportDistance":650}""")
        // These two heart records give the 72 and 80 checked on the dataType 14 event.
        device("heart", """[{"heartStartTime":$now,"heartValue":72},{"heartStartTime":${now + 60_000},"heartValue":80}]""")
        device("sleep", """{"startTime":${now - 28_800_000},"endTime":$now,"deepSleepCount":1,"lightSleepCount":1,"deepSleepTotal":60,
            "lightSleepTotal":30,"sleepData":[{"sleepType":241,"sleepStartTime":${now - 28_800_000},"sleepLen":3600},
            {"sleepType":242,"sleepStartTime":${now - 25_200_000},"sleepLen":1800}]}""")
        val sync = JsonSink().also { engine.dartExecutor.listen("syncDevice", null, it) }
        idleFor(3000)
        val byType = sync.events.groupBy { it.getInt("dataType") }
        val daily = byType[11]!!.single()
        // stepValue 3100 and heartValue 72 pass through. sportCalorie 40 × 1000 = 40000.0 and
        // sportDistance 650 × 100 = 65000.0. deepSleepTotal 60 and lightSleepTotal 30 minutes × 60
        // give 3600 s and 1800 s.
        assertEquals("3100 72 40000.0 65000.0 3600 1800", listOf("step", "heartRate", "calorie", "distance", "deepSleep", "lightSleep").joinToString(" ") { daily.get(it).toString() })
        assertEquals(listOf(72, 80), byType[14]!!.single().getJSONArray("heartRateData").let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("heartRate") } })
        val sleep = byType[13]!!.single().getJSONArray("sleepData").getJSONObject(0).getJSONArray("sleep")
        // sleepType 241 becomes status 1 and 242 becomes status 2.
        assertEquals("1 2", "${sleep.getJSONObject(0).getInt("status")} ${sleep.getJSONObject(1).getInt("status")}")
        // The first item ends at its start plus sleepLen 3600 s: now − 28,800,000 + 3,600,000 =
        // now − 25,200,000.
        assertEquals(now - 25_200_000, sleep.getJSONObject(0).getLong("endTime"))
        assertEquals(97, byType[15]!!.single().getJSONArray("oxygenData").getJSONObject(0).getInt("oxygen"))
        // tempIntValue 36 and tempFloatValue 6 combine to 36.6.
        assertEquals(36.6, byType[19]!!.single().getJSONArray("temperatureData").getJSONObject(0).getDouble("tempBody"), 0.001)
        val last = sync.events.last()
        assertEquals("100 101", "${last.getInt("progressData")} ${last.getInt("progressState")}")
        // The watch deleted what it sent: a second sync sends no sleep and counts none.
        engine.dartExecutor.cancel("syncDevice", null)
        val second = JsonSink().also { engine.dartExecutor.listen("syncDevice", null, it) }
        idleFor(3000)
        val again = second.events.groupBy { it.getInt("dataType") }
        assertEquals("0 0", "${again[13]!!.single().getJSONArray("sleepData").length()} ${again[11]!!.single().getInt("deepSleep")}")
    }

    /**
     * Builds a health record with the given readings and every other field set to 0.
     */
    private fun health(time: Long, heart: Int, steps: Int, oxygen: Int, tempInt: Int, tempFloat: Int) =
        """{"heartValue":$heart,"hrvValue":0,"cvrrValue":0,"OOValue":$oxygen,"stepValue":$steps,"DBPValue":0,"SBPValue":0,
            "tempIntValue":$tempInt,"tempFloatValue":$tempFloat,"respiratoryRateValue":0,"startTime":$time}"""

    @Test
    fun syncTakesTodaysMaximaAndDropsMissingReadings() {
        connect("E8:6B:00:00:00:06")
        val twoDaysAgo = now - 172_800_000
        // Two readings are from today and one is two days old; the daily event takes today's
        // maxima and leaves the old reading out.
        device("health", "[${health(now, 72, 3100, 97, 36, 6)},${health(now, 90, 2000, 0, 37, 15)},${health(twoDaysAgo, 150, 9999, 95, 0, 0)}]")
        device("steps", """{"sportStartTime":$twoDaysAgo,"sportEndTime":$twoDaysAgo,"sportStep":900,"sportCalorie":40,"sportDistance":650}""")
        device("sleep", """{"startTime":$twoDaysAgo,"endTime":$twoDaysAgo,"deepSleepCount":0,"lightSleepCount":0,"deepSleepTotal":0,
            "lightSleepTotal":0,"sleepData":[{"sleepType":243,"sleepStartTime":$twoDaysAgo,"sleepLen":60}]}""")
        val sync = JsonSink().also { engine.dartExecutor.listen("syncDevice", null, it) }
        idleFor(3000)
        val byType = sync.events.groupBy { it.getInt("dataType") }
        val daily = byType[11]!!.single()
        // Steps are max(3100, 2000) and heart rate is max(72, 90). The steps and sleep records are
        // two days old, so calorie and deep sleep stay 0.
        assertEquals("3100 90 0.0 0", listOf("step", "heartRate", "calorie", "deepSleep").joinToString(" ") { daily.get(it).toString() })
        // Today's second oxygen reading of 0 is dropped, while the older record's 95 still reaches
        // the oxygen list.
        assertEquals(listOf(97, 95), byType[15]!!.single().getJSONArray("oxygenData").let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("oxygen") } })
        // Of the three temperature readings, only one remains.
        assertEquals(1, byType[19]!!.single().getJSONArray("temperatureData").length())
        // sleepType 243 becomes status 3.
        assertEquals(3, byType[13]!!.single().getJSONArray("sleepData").getJSONObject(0).getJSONArray("sleep").getJSONObject(0).getInt("status"))
    }
}
