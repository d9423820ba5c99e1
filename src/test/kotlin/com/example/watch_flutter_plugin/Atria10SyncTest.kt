/*
 * Drives one full sync of an Atria 1.0 wristband. A watch is announced on the htsmart device
 * input, then connectToDevice is called and awaited. A batch of sync records is queued, and the
 * syncDevice stream is listened to until it finishes. The events are then grouped by dataType, and
 * each group is checked for the values the plugin derives from the raw records.
 */
package com.example.watch_flutter_plugin

import devices.DeviceInput
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.JsonSink
import testing.idle
import testing.invokeMethod

/** syncDevice of an Atria 1.0 wristband through the plugin's stream as the app registers it, on the htsmart stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = FlutterApp::class)
class Atria10SyncTest {
    private lateinit var engine: FlutterEngine
    /**
     * A fixed epoch-millisecond time, so the timestamps in the queued records and in the expected
     * results do not depend on the clock.
     */
    private val t = 1_790_000_000_000L

    @Before
    fun startApp() {
        engine = startWatchApp()
    }

    @Test
    fun syncDeviceSendsTheWristbandRecordsAsTheAppsData() {
        DeviceInput.send("htsmart", "watch", """{"mac":"C4:10:00:00:00:01","name":"HATRIA-1","rssi":-60,"version":{"app":"V1.0.0045","project":"PRJ2025"}}""")
        val reply = engine.invokeMethod(WatchPlugin.CHANNEL_NAME, "connectToDevice", mapOf("deviceMac" to "C4:10:00:00:00:01",
            "deviceName" to "HATRIA-1", "gender" to true, "age" to 30, "height" to 175.0, "weight" to 70.0))
        // The reply holds "none" until connectToDevice answers, so the sync records are queued
        // only after the connection is made.
        idle { reply.value != "none" }
        DeviceInput.send("htsmart", "sync", """[
            {"dataType":1,"datas":[{"step":1000,"distance":0.5,"calories":0.04,"timeStamp":$t}]},
            {"dataType":2,"datas":[{"timeStamp":$t,"items":[{"status":1,"startTime":$t,"endTime":${t + 3_600_000}},{"status":3,"startTime":${t + 3_600_000},"endTime":${t + 3_900_000}}]}]},
            {"dataType":3,"datas":[{"heartRate":70,"timeStamp":$t}]},
            {"dataType":16,"datas":[{"sportType":5,"steps":1200,"distance":1.0,"calories":0.08,"duration":600,"timeStamp":$t,
                "items":[{"steps":600,"distance":0.5,"calories":0.04,"duration":300,"heartRate":120},{"steps":600,"distance":0.5,"calories":0.04,"duration":600,"heartRate":0}]}]},
            {"dataType":-1,"datas":[{"step":5000,"distance":3.2,"calorie":150,"timeStamp":$t}]}]""")
        // The sink is attached after the records are queued, so the sync finds them all waiting.
        val sync = JsonSink().also { engine.dartExecutor.listen("syncDevice", null, it) }
        idle { sync.events.any { it.optInt("progressState") == 101 } }
        val byType = sync.events.groupBy { it.getInt("dataType") }
        // Without the extended step data the distance comes from the steps and the user's height.
        assertEquals(72625.0, byType[12]!!.single().getJSONArray("stepData").getJSONObject(0).getDouble("distance"), 0.01)
        val sleep = byType[13]!!.single().getJSONArray("sleepData").getJSONObject(0)
        // The status-1 item lasts 3,600,000 ms and the status-3 item lasts 300,000 ms, giving 3600
        // s deep and 300 s sober; there is no status-2 item, so light is 0.
        assertEquals("3600 0 300", "${sleep.getInt("deepSleep")} ${sleep.getInt("lightSleep")} ${sleep.getInt("soberSleep")}")
        assertEquals(70, byType[14]!!.single().getJSONArray("heartRateData").getJSONObject(0).getInt("heartRate"))
        val sport = byType[18]!!.single().getJSONArray("sportData").getJSONObject(0)
        // sportType 5 comes out as 200003 and distance 1.0 as 100000.0. The second item's heart
        // rate of 0 does not pull the average below the first item's 120.
        assertEquals("200003 100000.0 600 120", "${sport.getInt("sportType")} ${sport.getDouble("distance")} ${sport.getInt("pace")} ${sport.getInt("avgHeartRate")}")
        // The items' durations 300 and 600 come out as 300 and 300.
        assertEquals(listOf(300, 300), sport.getJSONArray("sportDetails").let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("duration") } })
        // The dataType -1 record's distance 3.2 comes out as 320.0 on the dataType 11 event.
        assertEquals(320.0, byType[11]!!.single().getDouble("distance"), 0.001)
        assertEquals(100, sync.events.last().getInt("progressData"))
    }
}
