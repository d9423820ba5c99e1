/*
 * Turns JSON strings from the band library into this plugin's models. Each public parse method
 * takes one JSON text and decodes it with the shared Gson instance, and most then copy the wanted
 * fields into a plugin type. The two index-table parsers keep only entries dated within thirty
 * days of now, fold end indices that pass their limit, and drop empty ranges. The class keeps no
 * state beyond the Gson instance, so no call order is needed. On failure, the 6A and 6B record
 * parsers return null, parseInt returns -1, and the rest throw to the caller.
 */
package com.example.watch_flutter_plugin.atria20

import android.util.Log

import com.example.watch_flutter_plugin.atria20.models.Atria2DeviceInfo
import com.example.watch_flutter_plugin.atria20.models.Data6A
import com.example.watch_flutter_plugin.atria20.models.Data6B
import com.example.watch_flutter_plugin.atria20.models.HealthData
import com.example.watch_flutter_plugin.atria20.models.HealthRriData
import com.example.watch_flutter_plugin.atria20.models.IndexTable
import com.example.watch_flutter_plugin.models.DailyTotalData
import com.example.watch_flutter_plugin.utils.TAG
import com.example.watch_flutter_plugin.utils.kiloToUnit
import com.example.watch_flutter_plugin.utils.mToCm
import com.google.gson.Gson
import com.zeroner.blemidautumn.bluetooth.model.FMdeviceInfo
import com.zeroner.blemidautumn.bluetooth.model.HealthDailyData
import com.zeroner.blemidautumn.bluetooth.model.HealthNewMinData
import com.zeroner.blemidautumn.bluetooth.model.IWDevSetting
import com.zeroner.blemidautumn.bluetooth.model.MtkRriData
import com.zeroner.blemidautumn.utils.DateUtil
import com.zeroner.blemidautumn.utils.JsonTool

import java.util.Calendar

import kotlin.math.abs

import org.json.JSONObject

class Atria20DataParser {

    /**
     * Shared by every parse method, so one instance is reused rather than built per call.
     */
    val gson = Gson()

    /**
     * Reads the integer under "ctrl", or -1 if the text is not JSON or the key is missing or not
     * readable as an int.
     */
    fun parseCtrl(data: String): Int {
        return parseInt(data, KEY_CTRL)
    }

    fun parseKeyCode(data: String): Int {
        return parseInt(data, KEY_KEY_CODE)
    }

    /**
     * Converts a daily-total record: calorie goes through kiloToUnit, distance through mToCm, and
     * time comes from DateUtil built from the year, month and day. Nothing is caught, so bad JSON
     * throws to the caller.
     */
    fun parse60Data(data: String): DailyTotalData {
        val healthDailyData = gson.fromJson(data, HealthDailyData::class.java)
        Log.d(TAG, "parse60Data: $healthDailyData")
        val dateUtil = DateUtil(healthDailyData.year, healthDailyData.month, healthDailyData.day)
        return DailyTotalData(
            step = healthDailyData.steps,
            calorie = healthDailyData.calorie.kiloToUnit(),
            distance = healthDailyData.distance.mToCm(),
            time = dateUtil.timestamp,
        )
    }

    fun parse6BIndexTable(data: String): List<IndexTable.DateIndexTable> {
        val indexTable = gson.fromJson(data, IndexTable::class.java)
        val tableItems = indexTable.tableItems
        Log.d(TAG, "parse6BIndexTable DateIndexTable size: ${tableItems.size}")

        val result = mutableListOf<IndexTable.DateIndexTable>()

        // Only the last two table entries are examined
        for (i in (tableItems.size - 2) until tableItems.size) {
            // Guards tables with fewer than two entries: with one entry the range is -1 until 1,
            // so i = -1 is skipped, and an empty table gives an empty result.
            if (i < 0) continue

            val dateIndexTable = tableItems[i]
            // A cleared Calendar gives local midnight of the entry's date, and Calendar months are
            // zero-based, hence month - 1.
            val date = Calendar.getInstance().apply {
                clear()
                set(dateIndexTable.year, dateIndexTable.month - 1, dateIndexTable.day)
            }.timeInMillis

            // The difference is absolute, so dates up to thirty days in the future pass too.
            val timeDifference = abs(System.currentTimeMillis() - date)

            if (timeDifference <= THIRTY_DAYS_MS) {
                val startIndex = dateIndexTable.start_index
                var endIndex = dateIndexTable.end_index

                // End index wraps around past 4095
                if (endIndex > 4095) {
                    // For example an end index of 4100 becomes 4100 - 4096 = 4, while 4095 itself
                    // is left as is.
                    endIndex -= 0x1000
                }

                // A range whose start equals the adjusted end holds nothing and is dropped.
                if (startIndex == endIndex) {
                    continue
                }
                // Writes the adjusted end back into the decoded entry, so callers see the folded
                // value.
                dateIndexTable.end_index = endIndex
                result.add(dateIndexTable)
            }
        }
        return result
    }

    /**
     * Applies the same date filter as the 6B table, but over every entry and with a limit of 2048.
     */
    fun parse6AIndexTable(data: String): List<IndexTable.DateIndexTable> {
        val indexTable = gson.fromJson(data, IndexTable::class.java)
        val tableItems = indexTable.tableItems

        val result = mutableListOf<IndexTable.DateIndexTable>()
        for (i in tableItems.indices) {
            val dateIndexTable = tableItems[i]
            val date = Calendar.getInstance().apply {
                clear()
                set(dateIndexTable.year, dateIndexTable.month - 1, dateIndexTable.day)
            }.timeInMillis

            val timeDifference = abs(System.currentTimeMillis() - date)

            if (timeDifference <= THIRTY_DAYS_MS) {

                val startIndex = dateIndexTable.start_index
                var endIndex = dateIndexTable.end_index

                // End index wraps around past 2048
                if (endIndex > 2048) {
                    // For example 2049 becomes 2049 - 2048 = 1, while exactly 2048 is unchanged
                    // because the test is strictly greater.
                    endIndex -= 0x0800
                }

                if (startIndex == endIndex) {
                    continue
                }

                dateIndexTable.end_index = endIndex
                result.add(dateIndexTable)
            }
        }
        return result
    }

    fun parse6Data(data: String) {
    }

    /**
     * Any exception while decoding or copying, such as from malformed JSON, is printed and turned
     * into null.
     */
    fun parse6BData(data: String): Data6B? {
        return try {
            val origin = gson.fromJson(data, HealthNewMinData::class.java)
            val newData = HealthData()
            newData.af = origin.af
            newData.af_manual = origin.af_manual
            newData.year = origin.year
            newData.month = origin.month
            newData.day = origin.day
            newData.step = origin.step
            newData.state_type = origin.state_type
            newData.calorie = origin.calorie
            newData.distance = origin.distance
            newData.sleep = origin.sleep
            newData.second = origin.second
            newData.seq = origin.seq
            newData.min = origin.min
            newData.hour = origin.hour
            // Minute of the day, derived from hour and min: hour 13 and min 30 give 13 * 60 + 30 =
            // 810.
            newData.minOfDay = origin.hour * 60 + origin.min
            newData.automaticMin = origin.automaticMin
            newData.sbp = origin.sbp
            newData.avg_bpm = origin.avg_bpm
            newData.bioz_bmi = origin.bioz_bmi
            newData.bioz_fat = origin.bioz_fat
            newData.sport_type = origin.sport_type
            newData.spo2 = origin.spo2
            newData.shutdown = origin.shutdown
            newData.sdnn = origin.sdnn
            newData.moodLevel = origin.moodLevel
            newData.min_bpm = origin.min_bpm
            newData.bioz_r = origin.bioz_r
            newData.bioz_type = origin.bioz_type
            newData.max_bpm = origin.max_bpm
            newData.lf_hf = origin.lf_hf
            newData.lf = origin.lf
            newData.level = origin.level
            newData.hf = origin.hf
            newData.fatigue = origin.fatigue
            newData.data_type = origin.data_type
            newData.dbp = origin.dbp
            newData.cmd = origin.cmd
            newData.breathrate = origin.breathrate
            newData.bpm_hr = origin.bpm_hr
            newData.bpm = origin.bpm
            newData.temperBody = origin.temperBody
            newData.temperDef = origin.temperDef
            newData.temperEnv = origin.temperEnv
            newData.temperArm = origin.temperArm
            Data6B(newData)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Builds a HealthRriData with seconds fixed at 0. Its timestamp and date string come from a
     * DateUtil built from the same fields, and any failure returns null.
     */
    fun parse6AData(data: String): Data6A? {
        return try {
            val originData = gson.fromJson(data, MtkRriData::class.java)
            val dateUtil = DateUtil(
                originData.year, originData.month, originData.day,
                originData.hour, originData.minute, 0
            )
            val newData = HealthRriData()
            newData.year = originData.year
            newData.month = originData.month
            newData.day = originData.day
            newData.hour = originData.hour
            newData.minute = originData.minute
            newData.second = 0
            // Stored as the text produced by JsonTool.toJson rather than as the decoded object.
            newData.rawData = JsonTool.toJson(originData.rawData)
            newData.seq = originData.seq
            newData.timeStamp = dateUtil.unixTimestamp
            newData.date = dateUtil.syyyyMMddDate
            Data6A(newData)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Keeps only model, oadmode, swversion, intSwversion and bleAddr, and decoding errors
     * propagate.
     */
    fun parse0Data(s: String): Atria2DeviceInfo {
        val originData = gson.fromJson(s, FMdeviceInfo::class.java)
        return Atria2DeviceInfo(
            model = originData.model,
            oadmode = originData.oadmode,
            swversion = originData.swversion,
            intSwversion = originData.intSwversion,
            bleAddr = originData.bleAddr
        )
    }

    /**
     * Returns the decoded settings object as is, with no copying or error handling.
     */
    fun parse19Data(data: String): IWDevSetting {
        return gson.fromJson(data, IWDevSetting::class.java)
    }

    /**
     * Any failure, including invalid JSON or a missing key, is printed and mapped to -1, so
     * callers cannot tell a failure from a stored -1.
     */
    private fun parseInt(data: String, key: String): Int {
        try {
            val jsonObject = JSONObject(data)
            return jsonObject.getInt(key)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return -1
    }

    companion object {
        private const val KEY_CTRL = "ctrl"
        private const val KEY_KEY_CODE = "keyCode"
        /**
         * 30 * 24 * 60 * 60 * 1000 = 2,592,000,000 ms. The Long factor 1000L makes the final
         * product Long, so it does not overflow Int.
         */
        private const val THIRTY_DAYS_MS: Long = 30 * 24 * 60 * 60 * 1000L
    }
}
