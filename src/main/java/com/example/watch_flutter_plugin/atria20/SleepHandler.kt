/*
 * Turns per-minute watch health records and RR-interval data into nightly sleep summaries. For
 * each requested day, the records of that day and the day before are serialized to per-day JSON
 * files. Both file paths and the two days' RR intervals then go to NativeInvoker, which fills an
 * SA_SleepBufInfo. That result becomes a SleepData with per-stage totals in seconds and
 * timestamped segments. Writing and reading share one naming scheme built from sleepRootPathDir,
 * TEST_UID and deviceName, so the files must be written before the native step reads them.
 */
package com.example.watch_flutter_plugin.atria20

import android.content.Context
import android.util.Log
import com.alibaba.fastjson.serializer.SerializeFilter
import com.example.watch_flutter_plugin.atria20.models.File_protobuf_80data
import com.example.watch_flutter_plugin.atria20.models.HealthData
import com.example.watch_flutter_plugin.atria20.models.HealthRriData
import com.example.watch_flutter_plugin.models.Day
import com.example.watch_flutter_plugin.models.SleepData
import com.example.watch_flutter_plugin.models.SleepItemData
import com.example.watch_flutter_plugin.utils.checkFileExists
import com.example.watch_flutter_plugin.utils.getTAG
import com.example.watch_flutter_plugin.utils.writeToFileFromString
import com.google.gson.Gson
import com.iwown.app.nativeinvoke.NativeInvoker
import com.iwown.app.nativeinvoke.SA_SleepBufInfo
import com.zeroner.blemidautumn.bluetooth.model.HealthMinData
import com.zeroner.blemidautumn.utils.ByteUtil
import com.zeroner.blemidautumn.utils.DateUtil
import com.zeroner.blemidautumn.utils.JsonTool
import java.io.File
import java.util.Calendar

/**
 * Keeps no per-call state beyond deviceName; the cache directory is resolved once at construction
 * from the given context.
 */
class SleepHandler(
    context: Context
) {

    companion object {

        private const val DIR_SLEEP = "sleep"

        private const val TEST_UID = 12345L

        /**
         * Stage codes as they appear in sleepMode of the native result; they select both the
         * per-stage minute total and the status from mapSleepStatus.
         */
        private const val SLEEP_TYPE_DEEP_SLEEP = 3 // 深睡
        private const val SLEEP_TYPE_LIGHT_SLEEP = 4 // 浅睡
        private const val SLEEP_TYPE_REM = 7 // 快速眼动
        private const val SLEEP_TYPE_WAKEFUL = 6 // 清醒
    }

    /**
     * Created on construction if absent. File paths append the date string directly after this
     * value, with no separator between them.
     */
    private val sleepRootPathDir: String = run {
        val file = File(context.cacheDir, DIR_SLEEP)
        if (!file.exists()) {
            file.mkdirs()
        }
        file.absolutePath
    }

    /**
     * Embedded in every file name, both when writing and when building the paths for the native
     * step, so it must stay the same between those steps for a given day; null falls back to
     * "Atria20".
     */
    var deviceName: String? = null

    /**
     * Handles each requested day on its own and in order. A day is dropped if its calculation
     * throws, today's file is missing or the status is 2 or more, so the result can be shorter
     * than indexDate.
     */
    fun calculateSleepDataByDate(
        rriData: List<HealthRriData>,
        healthData: List<HealthData>,
        indexDate: List<Day>
    ): List<SleepData> {
        Log.d(getTAG(), "saveSleepByDate indexDate.size: ${indexDate.size}, " +
                "rriData.size: ${rriData.size}, healthData.size: ${healthData.size}")
        return indexDate.mapNotNull { date ->
            saveRriDataAndCalculateSleepData(
                date,
                rriData,
                healthData
            )
        }
    }

    private fun saveRriDataAndCalculateSleepData(
        date: Day,
        rriDataList: List<HealthRriData>,
        healthDataList: List<HealthData>
    ): SleepData? {
        // DateUtil takes year, month, day while Day takes day, month, year; addDay(-1) crosses
        // month and year ends, so 1 March gives 28 or 29 February.
        val yesterday = with(DateUtil(date.year, date.month, date.day)) {
            addDay(-1)
            Day(day, month, year)
        }
        /*把今天和昨天的数据保存到文件中*/
        listOf(date, yesterday).forEach { day ->
            val healthList = healthDataList.filter {
                day == Day(it.day, it.month, it.year)
            }.also {
                Log.d(getTAG(), "saveRriDataAndCalculateSleepData day: $day, healthList.size: ${it.size}")
            }
            // A day with no records writes nothing, so any file an earlier call left for that day
            // is what the native step reads.
            if (healthList.isNotEmpty()) {
                Log.d(getTAG(), "saveRriDataAndCalculateSleepData healthList first: ${healthList.first()},\n" +
                        "last: ${healthList.last()}")
                val pathAndName = getPathAndName(day)
                Log.d(getTAG(), "saveRriDataAndCalculateSleepData pathAndName: ${pathAndName.contentToString()}")
                mtkJsonSleepChange(healthList, pathAndName)
            }
        }
        // Index 0 is yesterday's file and index 1 today's, matching the parameter order of
        // calculateSleepBufInfo.
        val twoDaysPath = getTwoDaysPath(date)
        Log.d(getTAG(), "saveRriDataAndCalculateSleepData twoDaysPath: ${twoDaysPath.contentToString()}")
        val sleepDataRet = calculateSleepBufInfo(twoDaysPath[0], twoDaysPath[1], date, rriDataList)
        // Any status below 2, including negative values, is treated as a usable result.
        return if (sleepDataRet != null && sleepDataRet.datastatus < 2) {
            calculateSleepData(sleepDataRet, date)
        } else {
            null
        }
    }

    private fun calculateSleepBufInfo(
        yesDatePath: String,
        toDatePath: String,
        date: Day,
        rriDataList: List<HealthRriData>
    ): SA_SleepBufInfo? {
        Log.d(getTAG(), "save61FileSleep toDatePath: $toDatePath   exists: ${checkFileExists(toDatePath)}")
        Log.d(getTAG(), "save61FileSleep yesDatePath: $yesDatePath   exists: ${checkFileExists(yesDatePath)}")
        try {
            val sleepDataRet = SA_SleepBufInfo()
            // Without today's file nothing is calculated and null is returned; yesterday's path is
            // passed on even when that file does not exist.
            if (checkFileExists(toDatePath)) {
                val nativeInvoker = NativeInvoker()
                val yesterday = with(DateUtil(date.year, date.month, date.day)) {
                    addDay(-1)
                    Day(day, month, year)
                }
                // Each day's RR intervals are flattened in timestamp order; a day with none gives
                // an empty array.
                val cur = getRriData(date, rriDataList)
                val last = getRriData(yesterday, rriDataList)
                // The native call fills sleepDataRet in place, and its return value is stored as
                // datastatus for the caller to check.
                val status: Int = nativeInvoker.calculateSleepFileWithAF(
                    yesDatePath, toDatePath,
                    DateUtil(date.year, date.month, date.day).syyyyMMddDate,
                    1,
                    last, cur,
                    sleepDataRet
                )
                Log.d(getTAG(), "save61FileSleep status: $status")
                sleepDataRet.datastatus = status
                Log.d(
                    getTAG(),
                    "save61FileSleep calculated sleep data json: ${Gson().toJson(sleepDataRet)}"
                )
                return sleepDataRet
            }
        } catch (e: Exception) {
            // Any exception here, including one from the native call or the Gson logging, yields
            // null and the day is skipped.
            e.printStackTrace()
        }
        return null
    }

    /**
     * Builds the SleepData from the native result: inSleepTime fixes the night's anchor date, and
     * each segment adds its length to one stage total.
     */
    private fun calculateSleepData(retData: SA_SleepBufInfo, date: Day): SleepData {
        Log.d(getTAG(), "onSleepCalculated date: $date")
        val inSleepTime = retData.inSleepTime
        val outSleepTime = retData.outSleepTime
        val sleepdata = retData.sleepdata
        val cal = Calendar.getInstance()
        // Native dates carry a two-digit year and a 1-based month, hence +2000 and -1 for
        // Calendar.
        cal.set(Calendar.YEAR, inSleepTime.year + 2000)
        cal.set(Calendar.MONTH, inSleepTime.month - 1)
        cal.set(Calendar.DAY_OF_MONTH, inSleepTime.day)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val startTime: Int = inSleepTime.hour * 60 + inSleepTime.minute
        // Example: falling asleep at 23:10 on the 5th gives 1390 minutes, so localTime becomes
        // midnight of the 6th. Falling asleep at 01:30 on the 6th gives 90, which also stays at
        // midnight of the 6th.
        if (startTime > 720) // 入睡时间在中午之后，则记到第二天
            cal.add(Calendar.DAY_OF_MONTH, 1)
        Log.d(
            getTAG(),
            "onSleepCalculated d:${inSleepTime.day} M:${inSleepTime.month} Y:${inSleepTime.year}"
        )
        Log.d(getTAG(), "onSleepCalculated retData.total: ${retData.total}")
        // Read before the loop because the same Calendar is reused and overwritten for every
        // segment.
        val localTime: Long = cal.timeInMillis
        var deepTime = 0
        var lightTime = 0
        var remTime = 0
        var wakeTime = 0
        val sleepItemList = arrayListOf<SleepItemData>()
        for (i in sleepdata.indices) {
            val start = sleepdata[i].startTime.hour * 60 + sleepdata[i].startTime.minute
            var end = sleepdata[i].stopTime.hour * 60 + sleepdata[i].stopTime.minute
            if (start > end) { // 切换天了，将结束时间加上一整天的分钟数
                end += 24 * 60
            }
            // Example: 23:30 to 00:15 gives a start of 1410 and an end of 15, which is raised to
            // 1455, so delta is 45 minutes.
            val delta = end - start

            // Modes other than the four constants add to no total but still produce a segment,
            // which mapSleepStatus marks as sober.
            when (sleepdata[i].sleepMode) {
                SLEEP_TYPE_DEEP_SLEEP -> deepTime += delta
                SLEEP_TYPE_LIGHT_SLEEP -> lightTime += delta
                SLEEP_TYPE_REM -> remTime += delta
                SLEEP_TYPE_WAKEFUL -> wakeTime += delta
            }

            // Segment bounds use the full date from the native result, so unlike delta they need
            // no midnight correction; Calendar uses the device's default time zone.
            cal.set(Calendar.YEAR, sleepdata[i].startTime.year + 2000)
            cal.set(Calendar.MONTH, sleepdata[i].startTime.month - 1)
            cal.set(Calendar.DAY_OF_MONTH, sleepdata[i].startTime.day)
            cal.set(Calendar.HOUR_OF_DAY, sleepdata[i].startTime.hour)
            cal.set(Calendar.MINUTE, sleepdata[i].startTime.minute)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            val startUnix: Long = cal.timeInMillis

            cal.set(Calendar.YEAR, sleepdata[i].stopTime.year + 2000)
            cal.set(Calendar.MONTH, sleepdata[i].stopTime.month - 1)
            cal.set(Calendar.DAY_OF_MONTH, sleepdata[i].stopTime.day)
            cal.set(Calendar.HOUR_OF_DAY, sleepdata[i].stopTime.hour)
            cal.set(Calendar.MINUTE, sleepdata[i].stopTime.minute)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            val endUnix: Long = cal.timeInMillis

            sleepItemList += SleepItemData(startUnix, endUnix, mapSleepStatus(sleepdata[i].sleepMode))
        }
        // Totals are converted from minutes to seconds and passed in the order deep, light, wake,
        // REM.
        val sleepData = SleepData(
            deepTime * 60,
            lightTime * 60,
            wakeTime * 60,
            remTime * 60,
            sleepItemList,
            localTime
        )
        Log.d(
            getTAG(),
            "onSleepCalculated  retData.total: ${retData.total}, " +
                    "sleepTimeMin: ${deepTime + lightTime + remTime}, localTime: $localTime"
        )
        Log.d(
            getTAG(),
            "onSleepCalculated  sleepData: $sleepData"
        )
        return sleepData
    }

    /**
     * Each record's rawData is parsed as a JSON array of integers; the day's records are sorted by
     * timeStamp before their arrays are concatenated.
     */
    private fun getRriData(date: Day, rriDataList: List<HealthRriData>): DoubleArray {
        if (rriDataList.isEmpty()) return DoubleArray(0)
        return rriDataList.asSequence()
            .filter { date == Day(it.day, it.month, it.year) }
            .sortedBy { it.timeStamp }
            .map { hrv ->
                JsonTool.getListJson(hrv.rawData, Int::class.java)
            }
            .flatten()
            .map { it.toDouble() }
            .toList()
            .toDoubleArray()
    }

    /**
     * Returns the directory and the file name separately, as writeToFileFromString takes them; the
     * name must match the one built in getTwoDaysPath or the native step will not find the file.
     */
    private fun getPathAndName(date: Day): Array<String> {
        val checkDate = DateUtil(date.year, date.month, date.day)
        val path = "$sleepRootPathDir${checkDate.syyyyMMddDate}${File.separator}"
        val name = "uid-${TEST_UID}-date-${checkDate.syyyyMMddDate}-source-${deviceName ?: "Atria20"}.json"
        return arrayOf(path, name)
    }

    private fun getTwoDaysPath(date: Day): Array<String> {
        val checkDate = DateUtil(date.year, date.month, date.day)
        val path = "$sleepRootPathDir${checkDate.syyyyMMddDate}${File.separator}"
        val name = "uid-${TEST_UID}-date-${checkDate.syyyyMMddDate}-source-${deviceName ?: "Atria20"}.json"
        // addDay mutates checkDate, so today's path and name are built first; moving this block
        // above them would make both entries point at yesterday.
        val last = with(checkDate) {
            addDay(-1)
            "$sleepRootPathDir${syyyyMMddDate}${File.separator}uid-${TEST_UID}-date-${syyyyMMddDate}-source-${deviceName ?: "Atria20"}.json"
        }
        val current = path + name
        return arrayOf(last, current)
    }

    /**
     * The unfiltered JSON is produced only for logging; the filtered one, built with the two
     * class-to-property maps, is what gets written.
     */
    private fun mtkJsonSleepChange(list61: List<HealthData>, pathAndName: Array<String>) {
        val sleepBeans = getSleepBean(list61)
        // File_protobuf_80data 的 q，t，e，h，p，v
        val exclusions = mapOf<Class<*>, Array<String>>(
            File_protobuf_80data::class.java to arrayOf("q", "t", "e", "h", "p", "v")
        )

        // 子类属性
        val subExclusions = mapOf<Class<*>, Array<String>>(
            File_protobuf_80data.Pedo::class.java to arrayOf("t", "a", "c", "s", "d"),
            File_protobuf_80data.HeartRate::class.java to arrayOf("n", "x", "a"),
            File_protobuf_80data.HRV::class.java to arrayOf("s", "r", "p", "m", "f"),
            File_protobuf_80data.Sleep::class.java to arrayOf("a", "c", "s")
        )

        val filter: SerializeFilter = ComplexPropertyPreFilter(exclusions, subExclusions)

        val fullJson: String = JsonTool.toJson(sleepBeans)
        val json: String = JsonTool.toJson(sleepBeans, filter)
        Log.d(getTAG(), "mtkJsonSleepChange json to write: $json")
        Log.d(getTAG(), "mtkJsonSleepChange json to write s1: $fullJson")
        writeToFileFromString(pathAndName[0], pathAndName[1], json, false)
    }

    /**
     * Converts the 61 health data into File_protobuf_80data entries.
     *
     * @param data61 health data to convert
     * @return list of converted data
     */
    private fun getSleepBean(data61: List<HealthData>): List<File_protobuf_80data> {
        val arrayList = ArrayList<File_protobuf_80data>()
        data61.forEach { data ->
            var f80: File_protobuf_80data? = null
            // An exception before f80 is created leaves it null, so only that record is skipped
            // and the rest are still converted.
            try {
                //睡眠char转int
                if (data.sleep.isNullOrEmpty()) {
                    data.sleep = getNewSleep(data.cmd)
                }
                val sleep = File_protobuf_80data.Sleep()
                sleep.a = JsonTool.fromJson(data.sleep, IntArray::class.java)
                sleep.s = data.shutdown
                sleep.c = 0
                val heartRate = File_protobuf_80data.HeartRate()
                heartRate.x = data.max_bpm
                heartRate.n = data.min_bpm
                heartRate.a = data.avg_bpm
                val hrv = File_protobuf_80data.HRV()
                hrv.s = data.sdnn.toFloat()
                hrv.r = data.lf.toFloat()
                hrv.p = data.hf.toFloat()
                hrv.m = data.lf_hf.toFloat()
                hrv.f = data.bpm_hr.toFloat()
                val pedo = File_protobuf_80data.Pedo()
                pedo.s = data.step
                pedo.d = data.distance.toInt()
                pedo.c = data.calorie
                pedo.t = data.sport_type
                pedo.a = data.state_type

                //有效数据
                f80 = File_protobuf_80data()
                f80.q = data.seq
                f80.t = f80.parseTime(data.hour, data.min)
                f80.e = sleep
                f80.p = pedo
                f80.h = heartRate
                f80.v = hrv
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (f80 != null) {
                arrayList.add(f80)
            }
        }


        return arrayList
    }


    /**
     * Returns an empty string when cmd does not decode to at least 20 bytes or when parsing yields
     * null.
     */
    private fun getNewSleep(cmd: String?): String {
        val bytes: ByteArray? = ByteUtil.hexToBytes(cmd)
        var sleep = ""
        if (bytes == null || bytes.size < 20)
            return sleep
        val hm = HealthMinData().parseData(2, bytes)
        if (hm != null) {
            sleep = hm.sleep
        }
        return sleep
    }

    /**
     * Collapses native stage codes into SleepItemData statuses; wakeful and any unrecognized code
     * both become sober.
     */
    private fun mapSleepStatus(libSleepStatus: Int): Int {
        return when (libSleepStatus) {
            SLEEP_TYPE_DEEP_SLEEP -> SleepItemData.SLEEP_STATUS_DEEP
            SLEEP_TYPE_LIGHT_SLEEP -> SleepItemData.SLEEP_STATUS_LIGHT
            SLEEP_TYPE_REM -> SleepItemData.SLEEP_STATUS_REM
            else -> SleepItemData.SLEEP_STATUS_SOBER
        }
    }

}
