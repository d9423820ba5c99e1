/*
 * Wraps a list of blood pressure readings and tags it with DATA_TYPE_BLOOD_PRESSURE through the
 * SyncData supertype.
 */
package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName

data class BloodPressureDataList(
    @SerializedName("bloodPressureData") val bloodPressureData: List<BloodPressureData>
) : SyncData(DATA_TYPE_BLOOD_PRESSURE)
