/*
 * Holds two display-unit flags, parsed from JSON by Gson using the keys given in the
 * SerializedName annotations.
 */
package com.example.watch_flutter_plugin.models

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class Units(
    @SerializedName("isImperial")
    val isImperial: Boolean,
    @SerializedName("isFahrenheit")
    val isFahrenheit: Boolean
) {
    companion object {
        fun fromJson(json: String): Units {
            return Gson().fromJson(json, Units::class.java)
        }
    }
}
