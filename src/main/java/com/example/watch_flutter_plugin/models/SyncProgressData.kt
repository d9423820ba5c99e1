/*
 * Reports sync progress as a message tagged DATA_TYPE_SYNC_PROGRESS, carrying a progress value, a
 * progress type and a state code. Unlike the other messages, it is a plain class, so it has no
 * generated equals or copy.
 */
package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName

class SyncProgressData(
        @SerializedName("progressData") val progressData: Int, // 进度值
        @SerializedName("progressType") val progressType: Int = PROGRESS_TYPE_SYNCING_SCIENTIFIC_SLEEP, // 同步类型
        @SerializedName("progressState") val progressState: Int = PROGRESS_STATE_IN_PROGRESS,  // 进度状态，详见下方列表
): SyncData(DATA_TYPE_SYNC_PROGRESS) {
    companion object {
        /**
         * Sets progressData to 100 and the state to 101, and keeps the default scientific-sleep
         * progress type, which is 2.
         */
        fun syncCompleted() = SyncProgressData(100, progressState = PROGRESS_STATE_SYNC_COMPLETED)

        const val PROGRESS_TYPE_SYNCING_HEALTH_DATA = 1
        const val PROGRESS_TYPE_SYNCING_SCIENTIFIC_SLEEP = 2

        const val PROGRESS_STATE_IN_PROGRESS = 100
        const val PROGRESS_STATE_SYNC_COMPLETED = 101
        const val PROGRESS_STATE_DAILY_SYNC_COMPLETED = 102
        const val PROGRESS_STATE_HEALTH_DATA_SYNC_COMPLETED = 103
        const val PROGRESS_STATE_SLEEP_SYNC_COMPLETED = 104
    }
}
