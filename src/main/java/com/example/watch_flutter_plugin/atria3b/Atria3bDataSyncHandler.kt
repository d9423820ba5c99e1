/*
 * Reads stored history from the watch through YCBTClient in a fixed order, turns each batch into
 * the app's shared models, and pushes these into one SharedFlow along with progress markers;
 * startSync hands that flow to the caller. Each sync* method wraps one SDK callback in
 * suspendCancellableCoroutine and parses the returned list of maps. Each send* method maps that
 * list and emits it, and deleteHistoryData then clears the watch's copy. The health history batch
 * is read first and reused for the daily totals, oxygen and temperature lists. The
 * isSyncInProgress flag, syncFlow and scope are shared by startSync, stopSync and the coroutine
 * that startSync launches.
 */
package com.example.watch_flutter_plugin.atria3b

import android.annotation.SuppressLint
import android.util.Log
import com.example.watch_flutter_plugin.atria3b.models.Atria3bHealthHistoryData
import com.example.watch_flutter_plugin.atria3b.models.Atria3bHeartRateHistoryData
import com.example.watch_flutter_plugin.atria3b.models.Atria3bSleepHistoryData
import com.example.watch_flutter_plugin.atria3b.models.Atria3bSleepHistoryDataItem
import com.example.watch_flutter_plugin.atria3b.models.Atria3bStepHistoryData
import com.example.watch_flutter_plugin.models.DailyTotalData
import com.example.watch_flutter_plugin.models.HeartRateDataList
import com.example.watch_flutter_plugin.models.HeartRateItem
import com.example.watch_flutter_plugin.models.OxygenData
import com.example.watch_flutter_plugin.models.OxygenDataList
import com.example.watch_flutter_plugin.models.SleepData
import com.example.watch_flutter_plugin.models.SleepDataList
import com.example.watch_flutter_plugin.models.SleepItemData
import com.example.watch_flutter_plugin.models.StepData
import com.example.watch_flutter_plugin.models.StepDataList
import com.example.watch_flutter_plugin.models.SyncData
import com.example.watch_flutter_plugin.models.SyncProgressData
import com.example.watch_flutter_plugin.models.TemperatureData
import com.example.watch_flutter_plugin.models.TemperatureDataList
import com.example.watch_flutter_plugin.utils.getTAG
import com.example.watch_flutter_plugin.utils.kiloToUnit
import com.example.watch_flutter_plugin.utils.mToCm
import com.example.watch_flutter_plugin.utils.secToMillis
import com.example.watch_flutter_plugin.utils.launchSilent
import com.yucheng.ycbtsdk.YCBTClient
import java.util.Calendar
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.plus
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * By default scope is a main-thread scope named after the class. stopSync cancels it, and
 * checkCoroutineScope replaces it when the next sync starts.
 */
@SuppressLint("MissingPermission")
class Atria3bDataSyncHandler(
    var scope: CoroutineScope = MainScope() + CoroutineName(
        Atria3bDataSyncHandler::class.java.simpleName,
    ),
) {
    /**
     * Prevents overlapping syncs. It is set before the launch and cleared in the finally block, so
     * it resets after success, an exception or cancellation.
     */
    private var isSyncInProgress: Boolean = false
    /**
     * Created on the first startSync and kept for the handler's lifetime, so every later sync and
     * caller shares the same flow. Emissions use tryEmit, which never suspends. With no collectors
     * the value is discarded because replay is 0, and with slow collectors tryEmit fails once the
     * 50-slot extra buffer is full.
     */
    private var syncFlow: MutableSharedFlow<SyncData>? = null


    /**
     * Starts the data synchronization process for the connected watch.
     *
     * @return A [Flow] that emits [SyncData]. Collect this flow to receive updates
     * on the synchronization progress and data.
     */
    fun startSync(): Flow<SyncData>? {

        // A call made during a sync starts nothing new and returns the flow already in use, so the
        // caller joins the running sync.
        if (isSyncInProgress) {
            return syncFlow
        }
        isSyncInProgress = true


        if (syncFlow == null) {
            syncFlow = MutableSharedFlow(
                replay = 0, // No replay
                extraBufferCapacity = 50, // Buffer size
                onBufferOverflow = BufferOverflow.SUSPEND, // Backpressure handling strategy
            )
        }
        // A previous stopSync leaves scope cancelled, and a launch in a cancelled scope would not
        // run the sync, so a fresh scope is swapped in first.
        checkCoroutineScope()
        scope.launchSilent {
            try {

                // Health history is read first but emitted later, because the daily totals, oxygen
                // list and temperature list are all built from this one list.
                val healthHistoryData = syncHealthHistoryData()
                syncFlow?.tryEmit(SyncProgressData(progressData = 10))
                val stepHistoryData = syncStepHistoryData()
                // Each category is emitted before its delete, so the watch's records are cleared
                // once their data has gone through tryEmit, whether or not a collector received
                // it.
                sendStepsDataToApp(stepHistoryData)
                deleteHistoryData(dataType = 1344)
                syncFlow?.tryEmit(SyncProgressData(progressData = 20))
                val sleepHistoryData = syncSleepHistoryData()
                sendSleepDataToApp(sleepHistoryData)
                // Daily totals need the health, step and sleep lists together, so they are emitted
                // only after all three have been read.
                sendTotalDailyDataToApp(healthHistoryData, stepHistoryData, sleepHistoryData)
                deleteHistoryData(1345)

                val heartRateHistoryData = syncHeartRateHistoryData()
                sendHeartRateDataToApp(heartRateHistoryData)
                deleteHistoryData(1346)
                syncFlow?.tryEmit(SyncProgressData(progressData = 60))


                syncBloodOxygenHistoryData()
                sendBloodOxygenDataToApp(healthHistoryData)
                deleteHistoryData(1349)
                syncFlow?.tryEmit(SyncProgressData(progressData = 80))


                syncTemperatureHistoryData()
                sendTemperatureDataToApp(healthHistoryData)
                deleteHistoryData(1351)
                syncFlow?.tryEmit(SyncProgressData(progressData = 90))


                // This deletion runs last, after every list derived from healthHistoryData has
                // been emitted.
                deleteHistoryData(dataType = 1348)

            } catch (e: Exception) {
                // Any failure ends the sequence here, including the CancellationException thrown
                // from a suspended SDK call when stopSync cancels the scope. Later categories are
                // then neither read nor deleted.
                e.printStackTrace()
            } finally {
                // Runs on every exit path, so the next startSync can begin and a completion marker
                // is emitted even after an error.
                isSyncInProgress = false
                syncFlow?.tryEmit(SyncProgressData.syncCompleted())
            }
        }

        return syncFlow
    }



    /**
     * Suspends until the SDK callback reports that the delete is done. The result code is not
     * inspected, so the sequence continues either way. The isActive check skips the resume if the
     * coroutine was cancelled meanwhile or if the callback fires again after the first resume.
     */
    @SuppressLint("MissingPermission")
    private suspend fun deleteHistoryData(dataType: Int) {
        return suspendCancellableCoroutine { continuation ->
            YCBTClient.deleteHealthHistoryData(dataType) { code, ratio, resultData ->
                if (continuation.isActive) continuation.resume(Unit)
            }
        }
    }


    /**
     * Builds one DailyTotalData for the current local calendar day from the three lists just read.
     */
    private fun sendTotalDailyDataToApp(
        historyDataList: List<Atria3bHealthHistoryData>,
        stepHistoryData: List<Atria3bStepHistoryData>,
        sleepHistoryData: List<Atria3bSleepHistoryData>
    ) {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // Calendar.getInstance uses the device's default time zone, so the day bounds follow local
        // midnight.
        val todayStartMillis = calendar.timeInMillis

        calendar.add(Calendar.DAY_OF_MONTH, 1)
        // Subtracting 1 ms makes the range inclusive at both ends. On a 24-hour day the end is
        // todayStartMillis + 86 399 999, so a record stamped exactly at the next midnight falls
        // into tomorrow.
        val todayEndMillis = calendar.timeInMillis - 1

        Log.i(
            getTAG(this),
            "sendTotalDailyDataToApp " + "todayStartMillis: $todayStartMillis, todayEndMillis: $todayEndMillis"
        )

        var totalCalories = 0f
        var totalDistanceCm = 0f

        // Calories and distance are summed over step records whose start time is today. They use
        // the same helpers as sendStepsDataToApp, so the totals match the per-record values.
        stepHistoryData.filter { it.sportStartTime in todayStartMillis..todayEndMillis }
            .forEach {
                totalCalories += it.sportCalorie.kiloToUnit()
                totalDistanceCm += it.sportDistance.mToCm()
            }

        var totalDeepSleepSeconds = 0
        var totalLightSleepSeconds = 0
        // Sleep sessions are chosen by end time, so a night that began yesterday evening and ended
        // this morning counts toward today. Minutes become seconds, so 90 deep-sleep minutes give
        // 5400.
        sleepHistoryData.filter { it.endTime in todayStartMillis..todayEndMillis }.forEach {
            totalDeepSleepSeconds += it.deepSleepTotalMin * 60
            totalLightSleepSeconds += it.lightSleepTotalMin * 60
        }

        var maxHeartRate = 0
        var maxSteps = 0

        // Heart rate and steps are the largest single values among today's health records, not
        // sums. With no matching record, both stay 0.
        historyDataList.filter { it.startTime in todayStartMillis..todayEndMillis }.forEach {
            if (it.heartRate > maxHeartRate) maxHeartRate = it.heartRate
            if (it.steps > maxSteps) maxSteps = it.steps

        }

        // The record is stamped with local midnight of today, not with the time of the sync.
        val dailyTotalData = DailyTotalData(
            calorie = totalCalories,
            deepSleep = totalDeepSleepSeconds,
            distance = totalDistanceCm,
            heartRate = maxHeartRate,
            lightSleep = totalLightSleepSeconds,
            step = maxSteps,
            time = todayStartMillis,
        )

        Log.i(getTAG(this), "sendTotalDailyDataToApp dailyTotalData: $dailyTotalData")
        syncFlow?.tryEmit(dailyTotalData)
    }

    /**
     * Drops records with no positive integer part, and records whose decimal part equals the
     * model's error marker. It then joins the two parts as text, so 36 and 5 give 36.5, and 36 and
     * 12 give 36.12.
     */
    private fun sendTemperatureDataToApp(historyDataList: List<Atria3bHealthHistoryData>) {
        syncFlow?.tryEmit(
            TemperatureDataList(
                historyDataList.filter { it.tempIntValue > 0 && it.tempFloatValue != Atria3bHealthHistoryData.ERROR_TEMPERATURE_DECIMAL_PART_VALUE }
                    .map {
                        TemperatureData(
                            tempBody = "${it.tempIntValue}.${it.tempFloatValue}".toFloat(),
                            time = it.startTime,
                        )
                    },
            ),
        )
    }

    /**
     * Keeps only health records with a positive oxygen value, each paired with its start time.
     */
    private fun sendBloodOxygenDataToApp(historyDataList: List<Atria3bHealthHistoryData>) {
        syncFlow?.tryEmit(OxygenDataList(
            historyDataList.filter { it.bloodOxygen > 0 }.map {
                OxygenData(it.bloodOxygen, it.startTime)
            }
        ))
    }

    /**
     * Emits every heart-rate record without filtering, in the order the SDK returned them.
     */
    private fun sendHeartRateDataToApp(heartRateHistoryData: List<Atria3bHeartRateHistoryData>) {
        syncFlow?.tryEmit(HeartRateDataList(
            heartRateHistoryData.map {
                HeartRateItem(it.value, it.startTime)
            }
        ))
    }

    /**
     * Creates one StepData per step record, with calorie and distance converted by kiloToUnit and
     * mToCm.
     */
    private fun sendStepsDataToApp(stepHistoryData: List<Atria3bStepHistoryData>) {
        syncFlow?.tryEmit(StepDataList(
            stepHistoryData.map {
                StepData(
                    it.sportCalorie.kiloToUnit(),
                    it.sportDistance.mToCm(), it.sportSteps,
                    it.sportStartTime,
                )
            }
        ))
    }

    /**
     * Session totals go from minutes to seconds. Each stage ends at its start plus its length
     * converted to milliseconds, and mapSleepType translates the SDK's stage codes.
     */
    private fun sendSleepDataToApp(sleepHistoryData: List<Atria3bSleepHistoryData>) {
        syncFlow?.tryEmit(
            SleepDataList(
                sleepHistoryData.map {
                    SleepData(
                        deepSleep = it.deepSleepTotalMin * 60,
                        lightSleep = it.lightSleepTotalMin * 60,
                        time = it.startTime,
                        itemData = it.sleepData.map { sd ->
                            SleepItemData(
                                sd.sleepStartTime,
                                sd.sleepStartTime + sd.sleepDurationSec.secToMillis(),
                                mapSleepType(sd.sleepType),
                            )
                        },
                    )
                },
            ),
        )
    }


    /**
     * Checks if the coroutine scope is active and recreates it if needed.
     *
     */
    private fun checkCoroutineScope() {
        // stopSync cancels the scope. The replacement uses the same main-thread dispatcher and
        // name as the constructor default, even when the caller supplied a different scope.
        if (!scope.isActive) {
            scope = MainScope() + CoroutineName(Atria3bDataSyncHandler::class.java.simpleName)
        }
    }

    /**
     * Requests one history batch from the watch and suspends until the SDK callback answers. On a
     * non-zero code or a null map, the result is an empty list, so the downstream emissions are
     * empty and the totals stay 0.
     */
    private suspend fun syncHealthHistoryData(): List<Atria3bHealthHistoryData> {
        return suspendCancellableCoroutine { continuation ->
            YCBTClient.healthHistoryData(1289) { code, ratio, dataMap ->
                Log.d(
                    getTAG(this),
                    "syncHealthHistoryData code: ${code.codeToString()}, ratio: $ratio, dataMap: $dataMap",
                )


                val list = mutableListOf<Atria3bHealthHistoryData>()
                // Each entry under KEY_DATA is one record map, and its fields are cast directly to
                // Int or Long.
                if (code == 0 && dataMap != null) {
                    (dataMap[Atria3bDataKeys.KEY_DATA] as List<*>).forEach { data ->
                        val mapOfData = data as Map<*, *>
                        Log.i(getTAG(this), "healthHistoryData mapOfData: $mapOfData")
                        val item = Atria3bHealthHistoryData(
                            heartRate = mapOfData[Atria3bDataKeys.KEY_HEART_VALUE] as Int,
                            hrv = mapOfData[Atria3bDataKeys.KEY_HRV_VALUE] as Int,
                            cvrr = mapOfData[Atria3bDataKeys.KEY_CVRR_VALUE] as Int,
                            bloodOxygen = mapOfData[Atria3bDataKeys.KEY_BLOOD_OXYGEN_VALUE] as Int,
                            steps = mapOfData[Atria3bDataKeys.KEY_STEP_VALUE] as Int,
                            diastolicBloodPressure = mapOfData[Atria3bDataKeys.KEY_DIASTOLIC_BLOOD_PRESSURE] as Int,
                            systolicBloodPressure = mapOfData[Atria3bDataKeys.KEY_SYSTOLIC_BLOOD_PRESSURE] as Int,
                            tempIntValue = mapOfData[Atria3bDataKeys.KEY_TEMPERATURE_INT_VALUE] as Int,
                            tempFloatValue = mapOfData[Atria3bDataKeys.KEY_TEMPERATURE_FLOAT_VALUE] as Int,
                            respiratoryRateValue = mapOfData[Atria3bDataKeys.KEY_RESPIRATORY_RATE_VALUE] as Int,
                            startTime = mapOfData[Atria3bDataKeys.KEY_START_TIME] as Long,
                        )
                        list.add(item)
                    }
                }
                continuation.resume(list)
            }
        }
    }

    /**
     * Follows the same request-and-parse pattern as syncHealthHistoryData. Each session also
     * carries a per-stage list under KEY_SLEEP_DATA, which becomes Atria3bSleepHistoryDataItem
     * entries with durations kept in seconds.
     */
    private suspend fun syncSleepHistoryData(): List<Atria3bSleepHistoryData> {
        return suspendCancellableCoroutine { continuation ->
            YCBTClient.healthHistoryData(1284) { code, ratio, dataMap ->
                Log.d(
                    getTAG(this),
                    "syncSleepData code: ${code.codeToString()}, ratio: $ratio, dataMap: $dataMap",
                )


                val list = mutableListOf<Atria3bSleepHistoryData>()
                if (code == 0 && dataMap != null) {
                    (dataMap[Atria3bDataKeys.KEY_DATA] as List<*>).forEach { data ->
                        val mapOfData = data as Map<*, *>
                        Log.i(
                            getTAG(this),
                            "syncSleepData mapOfData: $mapOfData",
                        )
                        list.add(
                            Atria3bSleepHistoryData(
                                startTime = mapOfData[Atria3bDataKeys.KEY_START_TIME] as Long,
                                endTime = mapOfData[Atria3bDataKeys.KEY_END_TIME] as Long,
                                deepSleepCount = mapOfData[Atria3bDataKeys.KEY_DEEP_SLEEP_COUNT] as Int,
                                lightSleepCount = mapOfData[Atria3bDataKeys.KEY_LIGHT_SLEEP_COUNT] as Int,
                                deepSleepTotalMin = mapOfData[Atria3bDataKeys.KEY_DEEP_SLEEP_TOTAL] as Int,
                                lightSleepTotalMin = mapOfData[Atria3bDataKeys.KEY_LIGHT_SLEEP_TOTAL] as Int,
                                sleepData = (mapOfData[Atria3bDataKeys.KEY_SLEEP_DATA] as List<*>).map { sleepItem ->
                                    val sd = sleepItem as Map<*, *>
                                    Atria3bSleepHistoryDataItem(
                                        sleepType = sd[Atria3bDataKeys.KEY_SLEEP_TYPE] as Int,
                                        sleepStartTime = sd[Atria3bDataKeys.KEY_SLEEP_START_TIME] as Long,
                                        sleepDurationSec = sd[Atria3bDataKeys.KEY_SLEEP_LEN] as Int,
                                    )
                                },
                            ),
                        )
                    }
                }
                continuation.resume(list)
            }
        }
    }

    /**
     * Follows the same pattern for step records. Calorie and distance stay in the watch's units
     * here and are converted only when emitted.
     */
    private suspend fun syncStepHistoryData(): List<Atria3bStepHistoryData> {
        return suspendCancellableCoroutine { continuation ->
            YCBTClient.healthHistoryData(1282) { code, ratio, dataMap ->
                Log.d(
                    getTAG(this),
                    "syncStepHistoryData code: ${code.codeToString()}, ratio: $ratio, dataMap: $dataMap",
                )


                val list = mutableListOf<Atria3bStepHistoryData>()
                if (code == 0 && dataMap != null) {
                    (dataMap[Atria3bDataKeys.KEY_DATA] as List<*>).forEach { data ->
                        val mapOfData = data as Map<*, *>
                        Log.i(getTAG(this), "syncStepHistoryData mapOfData: $mapOfData")
                        list.add(
                            Atria3bStepHistoryData(
                                sportStartTime = mapOfData[Atria3bDataKeys.KEY_SPORT_START_TIME] as Long,
                                sportEndTime = mapOfData[Atria3bDataKeys.KEY_SPORT_END_TIME] as Long,
                                sportSteps = mapOfData[Atria3bDataKeys.KEY_SPORT_STEP] as Int,
                                sportCalorie = mapOfData[Atria3bDataKeys.KEY_SPORT_CALORIE] as Int,
                                sportDistance = mapOfData[Atria3bDataKeys.KEY_SPORT_DISTANCE] as Int,
                            ),
                        )
                    }
                }
                continuation.resume(list)
            }
        }
    }

    /**
     * Follows the same pattern, but reads the start time from KEY_HEART_START_TIME instead of
     * KEY_START_TIME.
     */
    private suspend fun syncHeartRateHistoryData(): List<Atria3bHeartRateHistoryData> {
        return suspendCancellableCoroutine { continuation ->
            YCBTClient.healthHistoryData(1286) { code, ratio, dataMap ->
                Log.d(
                    getTAG(this),
                    "syncHeartRateHistoryData code: ${code.codeToString()}, ratio: $ratio, dataMap: $dataMap",
                )


                val list = mutableListOf<Atria3bHeartRateHistoryData>()
                if (code == 0 && dataMap != null) {
                    (dataMap[Atria3bDataKeys.KEY_DATA] as List<*>).forEach { data ->
                        val mapOfData = data as Map<*, *>
                        Log.i(getTAG(this), "syncHeartRateHistoryData mapOfData: $mapOfData")
                        list.add(
                            Atria3bHeartRateHistoryData(
                                startTime = mapOfData[Atria3bDataKeys.KEY_HEART_START_TIME] as Long,
                                value = mapOfData[Atria3bDataKeys.KEY_HEART_VALUE] as Int,
                            ),
                        )
                    }
                }
                continuation.resume(list)
            }
        }
    }



    private suspend fun syncBloodOxygenHistoryData() : List<*> {
        return suspendCancellableCoroutine { continuation ->
            YCBTClient.healthHistoryData(1306) { code, ratio, dataMap ->
                Log.d(
                    getTAG(this),
                    "syncBloodOxygenHistoryData code: ${code.codeToString()}, ratio: $ratio, dataMap: $dataMap",
                )


                val list = mutableListOf<Any?>()
                continuation.resume(list)
            }
        }
    }

    private suspend fun syncTemperatureHistoryData() : List<*> {
        return suspendCancellableCoroutine { continuation ->
            YCBTClient.healthHistoryData(1310) { code, ratio, dataMap ->
                Log.d(
                    getTAG(this),
                    "syncTemperatureHistoryData code: ${code.codeToString()}, ratio: $ratio, dataMap: $dataMap",
                )


                val list = mutableListOf<Any?>()
                continuation.resume(list)
            }
        }
    }


    /**
     * Cancels the scope, which interrupts a running sync at its current SDK wait. The launched
     * block's finally still resets isSyncInProgress and emits completion, and the next startSync
     * builds a new scope.
     */
    fun stopSync() {
        scope.cancel()
    }

    override fun toString(): String {
        return "Atria3bDataSyncHandler(isSyncInProgress=$isSyncInProgress, syncFlow=$syncFlow)"
    }

    /**
     * Converts the SDK's stage codes into the app's sleep states: 0xF1 becomes deep, 0xF2 becomes
     * light, and every other code becomes SLEEP_STATUS_SOBER.
     */
    private fun mapSleepType(
        libSleepStatus: Int,
    ): Int =
        when (libSleepStatus) {
            SLEEP_TYPE_DEEP -> SleepItemData.SLEEP_STATUS_DEEP
            SLEEP_TYPE_LIGHT -> SleepItemData.SLEEP_STATUS_LIGHT
            else -> SleepItemData.SLEEP_STATUS_SOBER
        }

    companion object {
        /**
         * These are the stage codes compared against the sleepType of each parsed sleep item; only
         * mapSleepType reads them.
         */
        internal const val SLEEP_TYPE_DEEP = 0xF1
        internal const val SLEEP_TYPE_LIGHT = 0xF2
    }
}
