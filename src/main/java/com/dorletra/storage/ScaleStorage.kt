/*
 * Persists the name and address of the last connected scale in app-private shared preferences and
 * reads each back as a nullable property.
 */
package com.dorletra.storage

import android.content.Context
import android.content.SharedPreferences

class ScaleStorage(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun saveLastConnectedScale(name: String, address: String) {
        // Name and address are written in two separate asynchronous applies.
        prefs.edit().putString(KEY_LAST_CONNECTED_SCALE_NAME, name).apply()
        prefs.edit().putString(KEY_LAST_CONNECTED_SCALE_ADDRESS, address).apply()
    }

    /**
     * Null until saveLastConnectedScale has run on this app's preferences.
     */
    val lastConnectedScaleMac: String?
        get() = prefs.getString(KEY_LAST_CONNECTED_SCALE_ADDRESS, null)

    val lastConnectedScaleName: String?
        get() = prefs.getString(KEY_LAST_CONNECTED_SCALE_NAME, null)

    companion object {
        private const val PREF_NAME = "scale_plugin_prefs"
        private const val KEY_LAST_CONNECTED_SCALE_ADDRESS = "last_connected_scale_address"
        private const val KEY_LAST_CONNECTED_SCALE_NAME = "last_connected_scale_name"
    }
}
