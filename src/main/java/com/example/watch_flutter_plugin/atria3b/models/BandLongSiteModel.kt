/*
 * Holds two daily time windows as hour and minute pairs, plus an interval and a repeat value, and
 * builds them from JSON text.
 */
package com.example.watch_flutter_plugin.atria3b.models

import com.google.gson.Gson

data class BandLongSiteModel(
    val time1StartHour: Int,
    val time1StartMin: Int,
    val time1EndHour: Int,
    val time1EndMin: Int,
    val time2StartHour: Int,
    val time2StartMin: Int,
    val time2EndHour: Int,
    val time2EndMin: Int,
    val intervalTime: Int,
    val repeat: Int
) {
    companion object {
        /**
         * Parses with a new Gson instance on each call. JSON keys must match the property names
         * exactly, and malformed text throws rather than returning a model.
         */
        fun fromJson(json: String): BandLongSiteModel {
            return Gson().fromJson(json, BandLongSiteModel::class.java)
        }
    }
}
