/*
 * ECG samples with their sample value and time, tagged as DATA_TYPE_ECG through SyncData.
 */
package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName

data class EcgDataList(
    @SerializedName("ecgData") val ecgData: List<Int>,
    @SerializedName("sample") val sample: Int,
    @SerializedName("time") val time: Long
) :
    SyncData(DATA_TYPE_ECG)
