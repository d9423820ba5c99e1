/*
 * One sleep segment from startTime to endTime, with status holding one of the stage codes in the
 * companion object.
 */
package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName

data class SleepItemData(
    @SerializedName("startTime") val startTime: Long,
    @SerializedName("endTime") val endTime: Long,
    @SerializedName("status") val status: Int
) {
    /**
     * Stage codes for status; because status is a plain Int, values outside 1 to 4 are not
     * rejected here.
     */
    companion object {
        /** 深睡*/
        const val SLEEP_STATUS_DEEP = 1

        /** 浅睡*/
        const val SLEEP_STATUS_LIGHT = 2

        /** 清醒*/
        const val SLEEP_STATUS_SOBER = 3

        /** REM*/
        const val SLEEP_STATUS_REM = 4
    }
}
