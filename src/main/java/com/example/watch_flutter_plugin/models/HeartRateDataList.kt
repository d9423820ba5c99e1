/*
 * Sync payload tagged DATA_TYPE_HEART_RATE that carries timestamped heart rate samples under the
 * JSON key heartRateData.
 */
package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName

data class HeartRateDataList(
    @SerializedName("heartRateData")
    val heartRateData: List<HeartRateItem>
) : SyncData(
    DATA_TYPE_HEART_RATE
)
