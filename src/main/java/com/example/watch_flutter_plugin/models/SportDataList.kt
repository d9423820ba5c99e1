/*
 * Wraps a list of SportData records as a sync message tagged DATA_TYPE_SPORT.
 */
package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName

data class SportDataList (
    @SerializedName("sportData") val sportData: List<SportData>
): SyncData(DATA_TYPE_SPORT)
