/*
 * Persists watch and sync state as string, boolean and JSON entries in the plugin's own
 * SharedPreferences file, and reads and clears a notification byte list in the native app's
 * separate preferences file. Every write goes through apply(), so it updates memory at once and
 * reaches disk in the background. Each getter returns null, false or an empty list when its key
 * was never written, so callers can treat a first run as absent data. Structured values are stored
 * as JSON text and rebuilt through the model types' fromJson methods.
 */
package com.example.watch_flutter_plugin.storage

import android.content.Context
import android.content.SharedPreferences
import com.example.watch_flutter_plugin.atria20.models.LastSyncData
import com.example.watch_flutter_plugin.models.Watch
import com.example.watch_flutter_plugin.notifications.NotificationsConfig
import com.example.watch_flutter_plugin.utils.toJson
import org.json.JSONArray

/**
 * SharedPreferences helper class for persisting watch and device data.
 *
 * @param context Application context for accessing SharedPreferences
 */
class Preferences(context: Context) {

    /**
     * Holds all keys this class writes and reads, except the native app's notification entry.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Opened under a second file name, so it shares data with the native app and not with the
     * plugin's own store.
     */
    private val nativeAppPrefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(NATIVE_APP_PREFS, Context.MODE_PRIVATE)

    /**
     * Save the last connected watch device
     */
    fun saveLastConnectedWatch(device: Watch) {
        // Name and address go to two keys, each through its own edit and apply.
        prefs.edit().putString(LAST_CONNECTED_NAME, device.name).apply()
        prefs.edit().putString(LAST_CONNECTED_ADDRESS, device.macAddress).apply()
    }

    /**
     * Retrieve the last connected watch device
     */
    fun getLastConnectedWatch(): Watch? {
        val name = prefs.getString(LAST_CONNECTED_NAME, null)
        val address = prefs.getString(LAST_CONNECTED_ADDRESS, null)
        // Returns a watch only when both keys exist; the rebuilt value carries just address and
        // name, with 0 and empty strings for the other constructor arguments.
        return if (name != null && address != null) Watch(address, name, 0, "", "") else null
    }

    /**
     * Save Atria 20 last health sync data
     */
    fun saveAtria20LastHealthSyncData(lastHealthSyncData: LastSyncData) {
        prefs.edit()
            .putString(ATRIA_20_LAST_HEALTH_SYNC_DATA, lastHealthSyncData.toJson()).apply()
    }

    /**
     * Restore Atria 20 last health sync data
     */
    fun getAtria20LastHealthSyncData(): LastSyncData? {
        val jsonString = prefs.getString(ATRIA_20_LAST_HEALTH_SYNC_DATA, null)
        // A null or empty string both give null, so fromJson is only given non-empty text.
        return if (!jsonString.isNullOrEmpty()) LastSyncData.fromJson(jsonString) else null
    }

    /**
     * Save Atria 20 last sleep sync data
     */
    fun saveAtria20LastSleepSyncData(lastSleepSyncData: LastSyncData) {
        prefs.edit()
            .putString(ATRIA_20_LAST_SLEEP_SYNC_DATA, lastSleepSyncData.toJson()).apply()
    }

    /**
     * Restore the last saved Atria 20 sleep sync data
     */
    fun getAtria20LastSleepSyncData(): LastSyncData? {
        val jsonString = prefs.getString(ATRIA_20_LAST_SLEEP_SYNC_DATA, null)
        return if (!jsonString.isNullOrEmpty()) LastSyncData.fromJson(jsonString) else null
    }

    /**
     * Set notification listener permission state
     */
    fun setAndroidNotificationListenerState(canReceiveNotifications: Boolean) {
        prefs.edit().putBoolean(ANDROID_NOTIFICATION_LISTENER_STATE, canReceiveNotifications)
            .apply()
    }

    /**
     * Check stored notification listener permission state
     */
    fun getAndroidNotificationListenerState(): Boolean {
        // Reads false when the state has never been stored.
        return prefs.getBoolean(ANDROID_NOTIFICATION_LISTENER_STATE, false)
    }

    /**
     * Store notifications configuration
     */
    fun setNotificationsConfig(notificationsConfig: NotificationsConfig) {
        prefs.edit().putString(ANDROID_NOTIFICATIONS_CONFIG, notificationsConfig.toJson()).apply()
    }

    /**
     * Retrieve notifications configuration
     */
    fun getNotificationsConfig(): NotificationsConfig? {
        val json = prefs.getString(ANDROID_NOTIFICATIONS_CONFIG, null)
        return if (!json.isNullOrEmpty()) NotificationsConfig.fromJson(json) else null
    }

    /**
     * Get the notifications config bytes stored by the native app
     */
    fun getNotificationsConfigFromNativeApp(): List<Byte> {
        val result = mutableListOf<Byte>()
        // A missing key leaves the result empty.
        val jsonStringList = nativeAppPrefs.getString("NOTIFICATION", null)
        if (jsonStringList != null) {
            try {
                val jsonArray = JSONArray(jsonStringList)
                for (i in 0 until jsonArray.length()) {
                    // Each int is narrowed to its low 8 bits, so 200 becomes -56 while 0 to 127
                    // stay unchanged.
                    val byteValue = jsonArray.getInt(i).toByte()
                    result.add(byteValue)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return result
    }

    /**
     * Clear notifications config stored in the native app
     */
    fun clearNotificationsConfigInNativeApp() {
        // After this, getNotificationsConfigFromNativeApp returns an empty list until the native
        // app writes the key again.
        nativeAppPrefs.edit().remove("NOTIFICATION").apply()
    }

    companion object {
        private const val PREFS_NAME = "watch_plugin_prefs"
        private const val NATIVE_APP_PREFS = "sp_ble"

        private const val LAST_CONNECTED_NAME = "last_connected_watch_name"
        private const val LAST_CONNECTED_ADDRESS = "last_connected_watch_address"

        private const val ATRIA_20_LAST_HEALTH_SYNC_DATA = "atria_20_last_health_sync_data"
        private const val ATRIA_20_LAST_SLEEP_SYNC_DATA = "atria_20_last_sleep_sync_data"

        private const val ANDROID_NOTIFICATION_LISTENER_STATE =
            "android_notification_listener_state"
        private const val ANDROID_NOTIFICATIONS_CONFIG = "android_notifications_config"
    }
}
