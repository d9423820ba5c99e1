/*
 * Groups a day's time-ordered watch health records into workout sessions and turns each session
 * into a SportData with per-minute SportDetails. Callers feed records one by one to
 * handleHealthData, which buffers records in sportList. A STOP record triggers saveSportData,
 * which appends one SportData to result. When a session has no START record that day, its
 * beginning is taken from the previous day's list passed to the constructor. The running totals
 * are class fields shared by saveSportData and the per-minute converter, so saveSportData resets
 * them before each session.
 */
package com.example.watch_flutter_plugin.atria20

import android.util.Log
import com.example.watch_flutter_plugin.atria20.models.HealthData
import com.example.watch_flutter_plugin.models.Day
import com.example.watch_flutter_plugin.models.SportData
import com.example.watch_flutter_plugin.models.SportDetails
import com.example.watch_flutter_plugin.utils.getTAG
import com.zeroner.blemidautumn.utils.DateUtil
import java.math.BigDecimal

/**
 * prevDayHealthDataSortedAsc must be in ascending time order, because the lookup for a
 * carried-over session scans it from the end; date is only logged.
 */
internal class SportConverter(date: Day, private val prevDayHealthDataSortedAsc: List<HealthData>) {
    /**
     * Records of the session currently open; it is emptied after each STOP.
     */
    private val sportList: MutableList<HealthData> = ArrayList()
    private val _result: MutableList<SportData> = ArrayList()
    /**
     * Read-only view of _result, with one entry per completed session in the order their STOP
     * records arrived.
     */
    val result: List<SportData> = _result
    /**
     * True once a START has been seen for the open session; a STOP arriving while it is still
     * false makes saveSportData prepend the previous day's records.
     */
    private var hasStart = false
    /**
     * Session totals, reset at the start of saveSportData and added to by
     * convertSingleMinuteHealthDataToSportDetails for each minute bucket.
     */
    private var allHeartRate = 0
    private var allCount = 0
    private var allStep = 0
    private var avgHeart = 0
    private var allDistance = 0f
    private var allCalories = 0f
    private var allDuration = 0f
    /**
     * lastTime is set from the START and later moves to each flushed minute; while it is nonzero,
     * records after the START are counted. lastMin is the minOfDay of the bucket being filled.
     */
    private var lastTime: Long = 0
    private var lastMin = 0

    init {
        Log.d(
            getTAG(this),
            "SportConverter init date: $date, prevDayHealthDataSorted.size: ${prevDayHealthDataSortedAsc.size}",
        )
        if (prevDayHealthDataSortedAsc.isNotEmpty()) {
            Log.d(
                getTAG(this),
                "SportConverter init last element of prevDayHealthDataSorted: ${prevDayHealthDataSortedAsc[prevDayHealthDataSortedAsc.size - 1]}",
            )
        }
    }

    fun handleHealthData(health: HealthData) {
        val healthSportType = health.sport_type
        // Only records with sport_type above 1 start or join a session; type 0 records are taken
        // only while a session is already open, so type 0 records outside a session are dropped.
        if (healthSportType > 1 || sportList.isNotEmpty() && healthSportType == 0) {
            val state = health.state_type
            // A STOP closes the session: it is added so its second is known, the session is saved
            // and the buffer is cleared; a STOP with nothing buffered only resets hasStart.
            if (state == HealthData.STATE_TYPE_STOP) {
                if (sportList.isNotEmpty()) {
                    sportList.add(health)
                    saveSportData()
                    sportList.clear()
                }
                hasStart = false
            } else {
                if (state == HealthData.STATE_TYPE_START) {
                    hasStart = true
                }
                // Records in any other state, PAUSE included, are buffered.
                sportList.add(health)
            }
        }
    }

    private fun saveSportData() {
        var healthDataList: List<HealthData> = sportList
        // hasStart is still true here when the START was seen today, because handleHealthData
        // clears it only after this call returns.
        if (!hasStart) {
            // The session started before this day; prepend its records from the previous day
            val newHealthDataList: MutableList<HealthData> = ArrayList()
            newHealthDataList.addAll(prevDateSportHealthDataList)
            newHealthDataList.addAll(healthDataList)
            healthDataList = newHealthDataList
        }
        val sportDetailsList: MutableList<SportDetails> = ArrayList()
        // Reset the shared totals so each session starts from zero.
        allHeartRate = 0
        allCount = 0
        allStep = 0
        avgHeart = 0
        allDistance = 0f
        allCalories = 0f
        allDuration = 0f
        var firstTime: Long = 0
        var sportTime: Long = 0
        var endTime: Long = 0
        var sportType = 0
        lastTime = 0
        lastMin = 0
        val singleMinute: MutableList<HealthData> = ArrayList()
        // Walks the session in order and splits it into buckets of records that share a minOfDay;
        // each finished bucket becomes one SportDetails.
        for (health in healthDataList) {
            Log.d(
                getTAG(this),
                "saveSport min:${health.minOfDay} s:${health.second} heart:${health.avg_bpm} State:${health.state_type}",
            )
            val dateUtil = DateUtil(
                health.year,
                health.month,
                health.day,
                health.hour,
                health.min,
                health.second,
            )
            val time = dateUtil.timestamp
            // firstTime keeps the first record's time, which becomes the session time when no
            // START is found.
            if (firstTime == 0L) {
                firstTime = time
            }
            // A START fixes the sport type and start time and opens the first bucket.
            if (health.state_type == HealthData.STATE_TYPE_START) {
                sportType = health.sport_type
                lastTime = time
                lastMin = health.minOfDay
                singleMinute.add(health)
                sportTime = time
            } else {
                // Until a START sets lastTime, non-START records are skipped, so a session with no
                // START yields no details.
                if (lastTime != 0L) {
                    // A STOP joins the current bucket whatever its minute and marks endTime.
                    if (health.state_type == HealthData.STATE_TYPE_STOP) {
                        singleMinute.add(health)
                        endTime = time
                    } else {
                        if (lastMin == health.minOfDay) {
                            singleMinute.add(health)
                        } else {
                            // When the minute changes, the bucket is flushed and a new one begins
                            // with this record; for example, records at minOfDay 600, 600 and 601
                            // give one detail for 600 and open a bucket for 601.
                            if (singleMinute.size > 0) {
                                sportDetailsList.add(convertSingleMinuteHealthDataToSportDetails(singleMinute))
                                singleMinute.clear()
                                singleMinute.add(health)
                                lastMin = health.minOfDay
                            }
                        }
                    }
                }
            }
        }
        // Flush the last bucket, which holds the STOP record if one was seen.
        if (singleMinute.size > 0) {
            sportDetailsList.add(convertSingleMinuteHealthDataToSportDetails(singleMinute))
        }

        // With a STOP, the duration becomes end minus start in seconds and replaces the per-minute
        // sum; for example, START at 10:00:15 and STOP at 10:30:45 give 1830.
        if (endTime != 0L) {
            allDuration = (endTime - sportTime) / 1000f
        }
        var pace = 0
        // Each record's distance was multiplied by 100, and dividing by 1000 and then 100 gives
        // the divisor; for example, allDistance 250000 gives 2.5, and 900 seconds of duration
        // gives pace 360.
        if (allDistance > 0) {
            var meters = allDistance / 1000f
            meters /= 100
            pace = (allDuration / meters).toInt()
        }
        // Averages the per-minute heart rates, rounds half up to one decimal, then truncates; for
        // example, 145.67 becomes 145.7 and then 145.
        if (allCount != 0) {
            val avgHeartRate = allHeartRate.toDouble() / allCount
            val bigDecimal = BigDecimal(avgHeartRate)
            val avgHeartRateStr = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).toString()
            val avgHeartRate2 = avgHeartRateStr.toFloat()
            avgHeart = avgHeartRate2.toInt()
        }
        val mappedSportType = mapSportType(sportType)
        // Without a START, the first record's time is used as the session start.
        if (sportTime <= 0) {
            sportTime = firstTime
        }
        Log.d(
            getTAG(this),
            "saveSportData, sportTime: $sportTime, sportType: $mappedSportType, sportDetailsList.size: ${sportDetailsList.size}, allCalories: $allCalories, allDistance: $allDistance,allDuration: $allDuration, allStep: $allStep, pace: $pace, avgHeart: $avgHeart",
        )
        if (sportTime == 0L) {
            Log.e(getTAG(this), "saveSportData, SPORT TIME IS 0)")
        }
        val data = SportData(
            allCalories,
            allDistance,
            allDuration.toInt(),
            mappedSportType,
            allStep,
            pace,
            avgHeart,
            sportDetailsList,
            sportTime,
        )
        _result.add(data)
    }

    /**
     * Reduces one minute bucket to a SportDetails and adds its steps, distance, calories, duration
     * and heart rate to the session totals.
     */
    private fun convertSingleMinuteHealthDataToSportDetails(singleMinuteHealth: List<HealthData>): SportDetails {
        var timeStamp: Long = 0
        var startSecond = 0
        var endSecond = 0
        var singleMinuteStep = 0
        var singleMinuteDistance = 0f
        var singleMinuteCalories = 0f
        var singleMinuteAvgHeartRate: Int
        var allSingleMinuteHeartRate = 0
        var singleMinuteHeartRateCount = 0
        for (health in singleMinuteHealth) {
            // startSecond and endSecond trim the minute to the part inside the session: a START at
            // second 15 leaves 45 seconds, a STOP at second 40 gives endSecond 20 and leaves 40
            // seconds, and both in one minute leave 60-15-20 = 25.
            if (health.state_type == HealthData.STATE_TYPE_START) {
                startSecond = health.second
            } else if (health.state_type == HealthData.STATE_TYPE_STOP) {
                endSecond = 60 - health.second
            }
            // The timestamp is built without seconds, so it marks the start of the minute; the
            // last record's value is kept.
            val dateUtil = DateUtil(
                health.year,
                health.month,
                health.day,
                health.hour,
                health.min,
            )
            timeStamp = dateUtil.timestamp
            val healthSportType = health.sport_type
            var step = health.step
            // Distance is scaled by 100 and calories by 1000 before summing.
            var distance = (health.distance * 100).toFloat()
            val calories = health.calorie * 1000
            // For a PAUSE record of one of the listed sport types, steps and distance are zeroed;
            // other types keep the record's values.
            if (health.state_type == HealthData.STATE_TYPE_PAUSE) {
                if (healthSportType != HealthData.SPORT_TYPE_WALK && healthSportType != HealthData.SPORT_TYPE_MOUNTAINEERING && healthSportType != HealthData.SPORT_TYPE_RUNNING && healthSportType != HealthData.SPORT_TYPE_BADMINTON && healthSportType != HealthData.SPORT_TYPE_BASKETBALL && healthSportType != HealthData.SPORT_TYPE_FOOTBALL && healthSportType != HealthData.SPORT_TYPE_VOLLEYBALL && healthSportType != HealthData.SPORT_TYPE_TABLE_TENNIS && healthSportType != HealthData.SPORT_TYPE_BOWLING && healthSportType != HealthData.SPORT_TYPE_TENNIS && healthSportType != HealthData.SPORT_TYPE_CYCLING && healthSportType != HealthData.SPORT_TYPE_ROCK_CLIMBING && healthSportType != HealthData.SPORT_TYPE_SHUTTLECOCK && healthSportType != HealthData.SPORT_TYPE_BALL_GAMES && healthSportType != HealthData.SPORT_TYPE_STRIDE_WALKING && healthSportType != HealthData.SPORT_TYPE_OTHER_1) {
                    step = health.step
                    distance = (health.distance * 100).toFloat()
                } else {
                    step = 0
                    distance = 0f
                }
            }
            singleMinuteStep += step
            singleMinuteDistance += distance
            singleMinuteCalories += calories

            // Only positive readings count towards the minute's heart rate, which is an integer
            // mean; for example, 120, 0 and 125 give 245 / 2 = 122.
            if (health.avg_bpm > 0) {
                singleMinuteHeartRateCount++
                allSingleMinuteHeartRate += health.avg_bpm
            }
        }
        allStep += singleMinuteStep
        allDistance += singleMinuteDistance
        allCalories += singleMinuteCalories
        val singleMinuteDuration = 60 - startSecond - endSecond
        allDuration += singleMinuteDuration.toFloat()
        // Moves the shared lastTime forward to this minute's timestamp.
        lastTime = timeStamp
        singleMinuteAvgHeartRate = if (singleMinuteHeartRateCount != 0) {
            allSingleMinuteHeartRate / singleMinuteHeartRateCount
        } else {
            0
        }
        // Minutes with no heart rate are left out of the session average.
        if (singleMinuteAvgHeartRate != 0) {
            allHeartRate += singleMinuteAvgHeartRate
            allCount++
        }
        var pace = 0f
        // Same pace formula as for the session, applied to this minute's duration and distance.
        if (singleMinuteDistance > 0) {
            var meters = singleMinuteDistance / 1000f
            meters /= 100
            pace = singleMinuteDuration.toFloat() / meters
        }
        // The detail's time is the minute start plus the START second, or just the minute start
        // when the bucket holds no START.
        return SportDetails(
            singleMinuteCalories,
            singleMinuteDistance,
            singleMinuteDuration,
            singleMinuteStep,
            pace,
            singleMinuteAvgHeartRate,
            timeStamp + startSecond * 1000,
        )
    }

    /**
     * Recomputed on each access. Scanning from the end, it finds the previous day's last START or
     * STOP and returns that day's records from its minute onward whose sport_type is above 1 or
     * equal to 0. For example, a last START at minOfDay 1380 yields the qualifying records from
     * 1380 to the end of the day. The result is empty when the list is empty or holds no START or
     * STOP.
     */
    private val prevDateSportHealthDataList: List<HealthData>
        get() {
            if (prevDayHealthDataSortedAsc.isEmpty()) return emptyList()
            val lastSportHealthData = prevDayHealthDataSortedAsc.asReversed().find {
                it.state_type == HealthData.STATE_TYPE_START || it.state_type == HealthData.STATE_TYPE_STOP
            }
            if (lastSportHealthData != null) {
                Log.d(
                    getTAG(this),
                    "getPrevDateSportHealthDataList lastSportHealthData: $lastSportHealthData",
                )
                return prevDayHealthDataSortedAsc.filter { health ->
                    health.minOfDay >= lastSportHealthData.minOfDay &&
                            (health.sport_type > 1 || health.sport_type == 0)
                }
            }
            return emptyList()
        }

    /**
     * Maps device sport codes to SportData codes: the three aerobics codes fold into one, as do
     * the two indoor bicycle codes, and unmatched codes give SPORT_UNKNOWN.
     */
    private fun mapSportType(libSportType: Int): Int =
        when (libSportType) {
            HealthData.SPORT_TYPE_WALK -> SportData.SPORT_WALK
            HealthData.SPORT_TYPE_SIT_UPS -> SportData.SPORT_SIT_UPS
            HealthData.SPORT_TYPE_PUSH_UPS -> SportData.SPORT_PUSH_UPS
            HealthData.SPORT_TYPE_SKIPPING_ROPE -> SportData.SPORT_ROPE_SKIPPING
            HealthData.SPORT_TYPE_MOUNTAINEERING -> SportData.SPORT_MOUNTAINEERING
            HealthData.SPORT_TYPE_PULL_UPS -> SportData.SPORT_PULL_UPS
            HealthData.SPORT_TYPE_RUNNING -> SportData.SPORT_OUTDOOR_RUN
            HealthData.SPORT_TYPE_AEROBICS_1 -> SportData.SPORT_AEROBICS
            HealthData.SPORT_TYPE_INDOOR_BICYCLE_2 -> SportData.SPORT_INDOOR_BICYCLE
            HealthData.SPORT_TYPE_BADMINTON -> SportData.SPORT_BADMINTON
            HealthData.SPORT_TYPE_BASKETBALL -> SportData.SPORT_BASKETBALL
            HealthData.SPORT_TYPE_FOOTBALL -> SportData.SPORT_FOOTBALL
            HealthData.SPORT_TYPE_SWIMMING -> SportData.SPORT_SWIM
            HealthData.SPORT_TYPE_VOLLEYBALL -> SportData.SPORT_VOLLEYBALL
            HealthData.SPORT_TYPE_TABLE_TENNIS -> SportData.SPORT_TABLE_TENNIS
            HealthData.SPORT_TYPE_BOWLING -> SportData.SPORT_BOWLING
            HealthData.SPORT_TYPE_TENNIS -> SportData.SPORT_TENNIS
            HealthData.SPORT_TYPE_CYCLING -> SportData.SPORT_CYCLING
            HealthData.SPORT_TYPE_SKI -> SportData.SPORT_SKI
            HealthData.SPORT_TYPE_SKATING -> SportData.SPORT_SKATING
            HealthData.SPORT_TYPE_ROCK_CLIMBING -> SportData.SPORT_ROCK_CLIMBING
            HealthData.SPORT_TYPE_FITNESS -> SportData.SPORT_FITNESS
            HealthData.SPORT_TYPE_DANCE -> SportData.SPORT_DANCE
            HealthData.SPORT_TYPE_PLANK_SUPPORT -> SportData.SPORT_PLANK_SUPPORT
            HealthData.SPORT_TYPE_AEROBICS_2 -> SportData.SPORT_AEROBICS
            HealthData.SPORT_TYPE_KAYAKING -> SportData.SPORT_KAYAKING
            HealthData.SPORT_TYPE_AEROBICS_3 -> SportData.SPORT_AEROBICS
            HealthData.SPORT_TYPE_INDOOR_BICYCLE_1 -> SportData.SPORT_INDOOR_BICYCLE
            HealthData.SPORT_TYPE_ELLIPTICAL -> SportData.SPORT_ELLIPTICAL_TRAINER
            HealthData.SPORT_TYPE_ROWING_MACHINE -> SportData.SPORT_ROWING_MACHINE
            HealthData.SPORT_TYPE_TREADMILL -> SportData.SPORT_TREADMILL
            HealthData.SPORT_TYPE_YOGA -> SportData.SPORT_YOGA
            HealthData.SPORT_TYPE_HIIT -> SportData.SPORT_HIIT
            HealthData.SPORT_TYPE_SHUTTLECOCK -> SportData.SPORT_SHUTTLECOCK
            HealthData.SPORT_TYPE_BALL_GAMES -> SportData.SPORT_BALL_GAMES
            HealthData.SPORT_TYPE_STRIDE_WALKING -> SportData.SPORT_STRIDE_WALKING
            else -> SportData.SPORT_UNKNOWN
        }
}
