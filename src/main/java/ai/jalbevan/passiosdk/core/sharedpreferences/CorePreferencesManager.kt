/*
 * Persists SDK state in one private SharedPreferences file: a license tied to its key and save
 * time, the last auto update time, the database version, and which models are downloading or
 * failed. Callers mark a model downloading first, then downloaded or failed, which moves its name
 * between two string sets. Subclasses reach the same file through the protected handle.
 */
package ai.jalbevan.passiosdk.core.sharedpreferences

import android.content.Context
import android.content.SharedPreferences

open class CorePreferencesManager(context: Context) {

    companion object Key {
        const val PREF_NAME = "JalbevanPrefs"
        private const val PREF_LICENSE = "license"
        private const val PREF_AUTO_UPDATE_RAN = "autoUpdateRan"
        private const val PREF_DATABASE_VERSION = "databaseVersion"
        private const val PREF_MODEL_DOWNLOADING = "jalbevanModelDownloading"
        private const val PREF_MODEL_DOWNLOAD_FAILED = "jalbevanModelDownloadFailed"
        private const val PREF_PBRODUCT_CACHE = "bProductCache"
    }

    /**
     * Subclasses write through this handle, so their keys share the PREF_NAME file.
     */
    protected val sharedPreferences: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun setLicense(key: String, license: String) {
        // Joins key, save time and license with "||"; key "k" and license "L" saved at 1000 ms
        // give "k||1000||L".
        val licenseInfo = "$key||${System.currentTimeMillis()}||$license"
        sharedPreferences.edit().putString(PREF_LICENSE, licenseInfo).apply()
    }

    /**
     * Splits the stored string into its three parts and returns the license with its save time, so
     * "k||1000||L" read with key "k" yields ("L", 1000); returns null when nothing is stored or it
     * was saved under another key.
     */
    fun getLicense(key: String): Pair<String, Long>? {
        val savedLicense = sharedPreferences.getString(PREF_LICENSE, null)
        return savedLicense?.let {
            val data = it.split("||")
            if(data[0] != key) return null

            data[2] to data[1].toLong()
        }
    }

    fun removeLicense() {
        sharedPreferences.edit().remove(PREF_LICENSE).apply()
    }

    fun setAutoUpdateRan() {
        sharedPreferences.edit().putLong(PREF_AUTO_UPDATE_RAN, System.currentTimeMillis()).apply()
    }

    /**
     * Returns 0 until setAutoUpdateRan has been called.
     */
    fun getLastAutoUpdateTime(): Long {
        return sharedPreferences.getLong(PREF_AUTO_UPDATE_RAN, 0L)
    }

    fun setModelDownloading(modelName: String){
        // The set returned by getStringSet must not be modified, so each setter edits a mutable
        // copy and writes it back.
        val downloadingModels = sharedPreferences.getStringSet(PREF_MODEL_DOWNLOADING, hashSetOf())!!.toMutableSet()
        downloadingModels.add(modelName)
        sharedPreferences.edit().putStringSet(PREF_MODEL_DOWNLOADING, downloadingModels).apply()
    }

    /**
     * Removes the model from both the downloading and the failed sets, in two separate edits.
     */
    fun setModelDownloaded(modelName: String){
        val downloadingModels = sharedPreferences.getStringSet(PREF_MODEL_DOWNLOADING, hashSetOf())!!.toMutableSet()
        downloadingModels.remove(modelName)
        sharedPreferences.edit().putStringSet(PREF_MODEL_DOWNLOADING, downloadingModels).apply()

        val downloadFailedModels = sharedPreferences.getStringSet(PREF_MODEL_DOWNLOAD_FAILED, hashSetOf())!!.toMutableSet()
        downloadFailedModels.remove(modelName)
        sharedPreferences.edit().putStringSet(PREF_MODEL_DOWNLOAD_FAILED, downloadFailedModels).apply()
    }

    /**
     * Moves the model from the downloading set to the failed set.
     */
    fun setModelDownloadFailed(modelName: String){
        val downloadingModels = sharedPreferences.getStringSet(PREF_MODEL_DOWNLOADING, hashSetOf())!!.toMutableSet()
        downloadingModels.remove(modelName)
        sharedPreferences.edit().putStringSet(PREF_MODEL_DOWNLOADING, downloadingModels).apply()

        val downloadFailedModels = sharedPreferences.getStringSet(PREF_MODEL_DOWNLOAD_FAILED, hashSetOf())!!.toMutableSet()
        downloadFailedModels.add(modelName)
        sharedPreferences.edit().putStringSet(PREF_MODEL_DOWNLOAD_FAILED, downloadFailedModels).apply()
    }

    /**
     * Returns the stored set itself, or an empty set when none was saved; callers must not modify
     * it.
     */
    fun getModelsDownloading(): Set<String>{
        return sharedPreferences.getStringSet(PREF_MODEL_DOWNLOADING, mutableSetOf())!!
    }

    fun getModelsDownloadFailed(): Set<String>{
        return sharedPreferences.getStringSet(PREF_MODEL_DOWNLOAD_FAILED, mutableSetOf())!!
    }

    fun getDatabaseVersion(): Int {
        return sharedPreferences.getInt(PREF_DATABASE_VERSION, 0)
    }

    fun setDatabaseVersion(version: Int) {
        sharedPreferences.edit().putInt(PREF_DATABASE_VERSION, version).apply()
    }
}
