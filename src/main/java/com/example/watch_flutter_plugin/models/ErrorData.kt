/*
 * Error payload for the sync channel, tagged DATA_TYPE_ERROR; Gson writes only the error code and
 * skips the transient exception.
 */
package com.example.watch_flutter_plugin.models

import com.example.watch_flutter_plugin.constants.ERROR_SYNC_DATA
import com.google.gson.annotations.SerializedName

data class ErrorData(
    @SerializedName("errorCode")
    val errorCode: String = ERROR_SYNC_DATA,
    @Transient
    val exception: Throwable? = null
) : SyncData(DATA_TYPE_ERROR)
