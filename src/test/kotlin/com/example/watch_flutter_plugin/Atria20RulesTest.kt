/*
 * Calls the Atria 2.0 parsers, SleepHandler and SportConverter directly on records built in the
 * test, with no connected watch. Small helpers produce Day values relative to today, index-table
 * JSON, and HealthData records with minOfDay filled in, so each case states only the fields it
 * tests. Dates are taken from the current calendar because entries are judged by how recent they
 * are.
 */
package com.example.watch_flutter_plugin

import com.example.watch_flutter_plugin.atria20.Atria20DataParser
import com.example.watch_flutter_plugin.atria20.SleepHandler
import com.example.watch_flutter_plugin.atria20.SportConverter
import com.example.watch_flutter_plugin.atria20.models.HealthData
import com.example.watch_flutter_plugin.models.Day
import com.example.watch_flutter_plugin.utils.kiloToUnit
import com.example.watch_flutter_plugin.utils.kmToCm
import com.example.watch_flutter_plugin.utils.mToCm
import com.example.watch_flutter_plugin.utils.secToMillis
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Calendar

/** The rules of the Atria 2.0 parsers and converters, on records built here. */
@RunWith(RobolectricTestRunner::class)
@Config(application = FlutterApp::class)
class Atria20RulesTest {
    private val parser = Atria20DataParser()

    /**
     * Day takes day, month and year in that order; Calendar.MONTH counts from 0, so 1 is added.
     */
    private fun daysAgo(days: Int): Day = Calendar.getInstance().run {
        add(Calendar.DAY_OF_MONTH, -days)
        Day(get(Calendar.DAY_OF_MONTH), get(Calendar.MONTH) + 1, get(Calendar.YEAR))
    }

    private fun item(day: Day, start: Int, end: Int) =
        """{"year":${day.year},"month":${day.month},"day":${day.day},"start_index":$start,"end_index":$end}"""

    private fun table(vararg items: String) = """{"ctrl":0,"tableItems":[${items.joinToString(",")}]}"""

    private fun spans(tables: List<*>) = tables.joinToString(" ") {
        val t = it as com.example.watch_flutter_plugin.atria20.models.IndexTable.DateIndexTable
        "${t.day}:${t.start_index}-${t.end_index}"
    }

    @Test
    fun indexTablesKeepRecentDaysWithRecordsAndUnwrapTheEnd() {
        val today = daysAgo(0)
        val yesterday = daysAgo(1)
        // 6B: only the last two entries count; too old and empty entries go; an end past 4095 wraps
        assertEquals("${yesterday.day}:4090-4", spans(parser.parse6BIndexTable(table(item(today, 1, 10), item(daysAgo(40), 1, 3), item(yesterday, 4090, 4100)))))
        // A start equal to its end counts as empty, so nothing is returned.
        assertEquals("", spans(parser.parse6BIndexTable(table(item(today, 7, 7)))))
        assertEquals("${today.day}:1-5", spans(parser.parse6BIndexTable(table(item(today, 1, 5)))))
        // 6A: every entry counts; an end past 2048 wraps, 2048 itself stays
        assertEquals("${today.day}:1-10 ${yesterday.day}:2000-2 ${today.day}:1-2048",
            spans(parser.parse6AIndexTable(table(item(today, 1, 10), item(yesterday, 2000, 2050), item(today, 1, 2048)))))
    }

    @Test
    fun recordsParseOrGiveNothing() {
        // parseCtrl answers -1 both for text that is not JSON and for JSON without ctrl.
        assertEquals(-1, parser.parseCtrl("not json"))
        assertEquals(-1, parser.parseCtrl("{}"))
        assertEquals(9, parser.parseKeyCode("""{"keyCode":9}"""))
        // A JSON array is not a 6B record, so the parser gives null.
        assertNull(parser.parse6BData("[1,2]"))
        val daily = parser.parse60Data("""{"year":2026,"month":3,"day":4,"steps":100,"calorie":1.5,"distance":2.25}""")
        // calorie 1.5 becomes 1500.0 (times 1000) and distance 2.25 becomes 225.0 (times 100).
        assertEquals("100 1500.0 225.0", "${daily.step} ${daily.calorie} ${daily.distance}")
        val health = parser.parse6BData("""{"ctrl":1,"seq":3,"year":2026,"month":3,"day":4,"hour":13,"min":5,"avg_bpm":70}""")!!.healthData
        // 13:05 gives minOfDay 13 × 60 + 5 = 785.
        assertEquals("785 3 70", "${health.minOfDay} ${health.seq} ${health.avg_bpm}")
        val rri = parser.parse6AData("""{"year":2026,"month":3,"day":4,"hour":1,"minute":2,"seq":5,"rawData":[900,910]}""")!!.rriData
        // The record has no second, so it comes out as 0; the date packs year, month and day into
        // one number as yyyymmdd.
        assertEquals("0 [900,910] 20260304", "${rri.second} ${rri.rawData} ${rri.date}")
    }

    private fun health(day: Day, hour: Int, min: Int, second: Int = 0, block: HealthData.() -> Unit = {}) = HealthData().apply {
        year = day.year; month = day.month; this.day = day.day; this.hour = hour; this.min = min; this.second = second
        // minOfDay is derived here from hour and min, just as parse6BData fills it for the records
        // it reads.
        minOfDay = hour * 60 + min
        block()
    }

    @Test
    fun sleepCountsFromTheNightBeforeAndMapsTheModes() {
        val today = daysAgo(0)
        val yesterday = daysAgo(1)
        val noSleep = daysAgo(5)
        val records = listOf(
            health(yesterday, 23, 30) { sleep = "[3,3,3]" },
            health(yesterday, 23, 58) { sleep = "[4,4,4,4]" },
            health(today, 0, 2) { sleep = "[6,4]" },
            health(noSleep, 1, 0) { sleep = "[0,0]" },
        )
        // The noSleep day's records hold only 0 modes, so that day yields no result and single()
        // returns today's. Yesterday's late-evening records count toward today.
        val results = SleepHandler(RuntimeEnvironment.getApplication()).calculateSleepDataByDate(emptyList(), records, listOf(today, noSleep))
        val sleep = results.single()
        // Three 3s give 180 s deep, four plus one 4s give 300 s light, one 6 gives 60 s sober, and
        // there is no rem.
        assertEquals("180 300 60 0", "${sleep.deepSleep} ${sleep.lightSleep} ${sleep.soberSleep} ${sleep.remSleep}")
        // The runs of modes 3, 4, 6 and 4 become items with status 1, 2, 3 and 2; the second run
        // is the four-minute block of 4s.
        assertEquals(listOf(1, 2, 3, 2), sleep.itemData.map { it.status })
        assertEquals(4 * 60_000L, sleep.itemData[1].endTime - sleep.itemData[1].startTime)
        val midnight = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        assertEquals(midnight.timeInMillis, sleep.time)
    }

    @Test
    fun sportSessionsRunFromStartToEnd() {
        val today = daysAgo(0)
        val yesterday = daysAgo(1)
        // The previous-day record opens the overnight session of sport_type 136 at 23:59:00,
        // before any of today's records arrive.
        val converter = SportConverter(today, listOf(health(yesterday, 23, 59, 0) { sport_type = 136; state_type = 1; step = 5 }))
        listOf(
            health(today, 0, 0, 10) { sport_type = 136; state_type = 4; step = 7 },
            health(today, 0, 1, 30) { sport_type = 136; state_type = 2; step = 3 },
            health(today, 8, 0) { sport_type = 1; state_type = 1; step = 500 },
            health(today, 10, 0, 20) { sport_type = 7; state_type = 1; step = 30; distance = 20f; calorie = 2f; avg_bpm = 100 },
            health(today, 10, 1, 0) { sport_type = 7; state_type = 4; step = 60; distance = 40f; calorie = 4f; avg_bpm = 110 },
            health(today, 10, 2, 30) { sport_type = 7; state_type = 2; step = 20; distance = 10f; calorie = 1f; avg_bpm = 120 },
        ).forEach { converter.handleHealthData(it) }
        val (overnight, run) = converter.result
        // Overnight session: steps 5 + 7 + 3 = 15, and 23:59:00 to 00:01:30 is 150 s.
        assertEquals("200002 15 150", "${overnight.sportType} ${overnight.steps} ${overnight.duration}")
        assertEquals(health(yesterday, 23, 59).let { com.zeroner.blemidautumn.utils.DateUtil(it.year, it.month, it.day, 23, 59, 0).timestamp }, overnight.time)
        // Run: steps 30 + 60 + 20 = 110, calories 7 × 1000 = 7000.0, distance 70 × 100 = 7000.0,
        // and 10:00:20 to 10:02:30 is 130 s.
        assertEquals("200003 110 7000.0 7000.0 130 1857 107", "${run.sportType} ${run.steps} ${run.calories} ${run.distance} ${run.duration} ${run.pace} ${run.avgHeartRate}")
        assertEquals(listOf(40, 30), run.sportDetails.map { it.duration })
        assertEquals(listOf(100, 115), run.sportDetails.map { it.heartRate })
    }

    @Test
    fun converters() {
        // Each converter multiplies: km to cm by 100000, m to cm by 100, kilo to unit by 1000, and
        // seconds to milliseconds by 1000.
        assertEquals(150_000f, 1.5f.kmToCm())
        assertEquals(225f, 2.25.mToCm())
        assertEquals(1_500f, 1.5f.kiloToUnit())
        assertEquals(3_000, 3.secToMillis())
    }
}
