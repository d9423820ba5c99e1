/*
 * Pairs a Day with a sequence number and round-trips it through JSON with Gson, using date and seq
 * as the keys.
 */
package com.example.watch_flutter_plugin.atria20.models

import com.example.watch_flutter_plugin.models.Day
import com.google.gson.Gson

data class LastSyncData(
    val date: Day,
    val seq: Int
) {
    companion object {

        fun fromJson(json: String): LastSyncData {
            return Gson().fromJson(json, LastSyncData::class.java)
        }
    }

    fun toJson(): String {
        return Gson().toJson(this)
    }
}
