/*
 * Sync payload tagged DATA_TYPE_SLEEP that carries sleep records under the JSON key sleepData.
 */
package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName

data class SleepDataList(
    @SerializedName("sleepData")
    val sleepData: List<SleepData>
) : SyncData(
    DATA_TYPE_SLEEP
)
