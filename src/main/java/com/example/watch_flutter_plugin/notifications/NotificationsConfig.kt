/*
 * Gson parses the config JSON into a map from type code to on or off.
 */
package com.example.watch_flutter_plugin.notifications

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Which notification types (the codes of AppNameUtils and PhoneCallsReceiver) go to the watch.
 */
data class NotificationsConfig(
    @SerializedName("config") val config: Map<Byte, Boolean>
) {
    companion object {
        /**
         * Twenty codes, 1 to 20 inclusive, held as Byte to match the map keys.
         */
        val SUPPORTED_NOTIFICATION_TYPES: List<Byte> = (1..20).map { it.toByte() }

        fun fromJson(json: String): NotificationsConfig {
            return Gson().fromJson(json, NotificationsConfig::class.java)
        }
    }
}
