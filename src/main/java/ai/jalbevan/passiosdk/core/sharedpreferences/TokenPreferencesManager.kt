/*
 * Keeps an auth token and its expiry time in the preferences file owned by the base class.
 */
package ai.jalbevan.passiosdk.core.sharedpreferences

import android.content.Context

class TokenPreferencesManager(context: Context) : CorePreferencesManager(context) {

    companion object Key {
        private const val TOKEN_EXPIRATION = "tokenExpiration"
        private const val TOKEN = "token"
    }

    fun getTokenExpirationTime(): Long {
        return sharedPreferences.getLong(TOKEN_EXPIRATION, 0L)
    }

    /**
     * The token and the expiry are written by two separate apply calls, and getTokenExpirationTime
     * returns 0 until an expiry is saved.
     */
    fun setTokenExpirationTime(token: String, expiresAt: Long) {
        sharedPreferences.edit().putString(TOKEN, token).apply()
        sharedPreferences.edit().putLong(TOKEN_EXPIRATION, expiresAt).apply()
    }

    fun getToken(): String? {
        return sharedPreferences.getString(TOKEN, null)
    }
}
