/*
 * Decides whether a developer key is licensed and reports the result to the listener given to
 * checkLicense, as onAuthorized or onError. A license bundled in the app's assets takes priority.
 * Otherwise a license cached in preferences is decrypted and trusted if it has not expired and was
 * saved under 30 days ago; if not, a fresh copy is downloaded through NetworkFileTask. Downloaded
 * data is decrypted and checked for approval and expiry, and it is cached as hex only when valid.
 * checkLicense must run first, because it sets the lateinit key and listener that decryption and
 * every callback read.
 */
package ai.jalbevan.passiosdk.core.authentication

import ai.jalbevan.passiosdk.core.aes.CryptoHandler
import ai.jalbevan.passiosdk.core.aes.getJalbevanKeys
import ai.jalbevan.passiosdk.core.aes.hexToByteArray
import ai.jalbevan.passiosdk.core.aes.toHexUpper
import ai.jalbevan.passiosdk.core.network.NetworkCallback
import ai.jalbevan.passiosdk.core.network.NetworkFileTask
import ai.jalbevan.passiosdk.core.sharedpreferences.CorePreferencesManager
import ai.jalbevan.passiosdk.core.utils.JalbevanLog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException

internal open class AuthenticationService(val context: Context, private val offlineMode :Boolean) {

    /**
     * Cached license decoded in checkLicense, which callbackOldLicense falls back to.
     * onLicenseDownloaded uses a local variable of the same name, so a downloaded license never
     * replaces this field.
     */
    private var currentConfiguration: LicenseConfiguration? = null
    /**
     * Held so that finishDownloading can cancel the running download.
     */
    private var downloadTask: NetworkFileTask? = null
    private val sharedPreferencesManager = CorePreferencesManager(context)
    private lateinit var authenticationListener: AuthenticationListener
    private lateinit var developerKey: String
    /**
     * An until value parses to midnight at the start of that day, so a license already counts as
     * expired during its last listed day.
     */
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)


    fun checkLicense(key: String, authenticationListener: AuthenticationListener) {
        this.developerKey = key
        this.authenticationListener = authenticationListener

        // A local asset, once found, has already reported success or error through
        // onLicenseDownloaded, so the cache and network are skipped whatever the outcome.
        val localLicenseAvailable = checkLocalLicense(context)
        if (localLicenseAvailable) return

        val LICENSE = LICENSE_URL + key + ".license"
        // first holds the encrypted license as hex and second holds its save time in milliseconds,
        // as used below.
        val license = sharedPreferencesManager.getLicense(key)

        if (license == null) {
            tryFetchLicense(LICENSE)
            return
        }
        // An unreadable cached license is deleted before refetching, so it cannot fail again on
        // the next call.
        currentConfiguration = decryptLicense(license.first.hexToByteArray())
        if (currentConfiguration == null) {
            JalbevanLog.e(this::class.java.simpleName, "JalbevanConfigurations Decoding error")
            sharedPreferencesManager.removeLicense()
            tryFetchLicense(LICENSE)
            return
        }
        val time = dateFormat.parse(currentConfiguration!!.until).time
        JalbevanLog.i(this::class.java.simpleName, "License expiration date: " + dateFormat.format(Date(time)))
        if (time < System.currentTimeMillis()) {
            JalbevanLog.e(this::class.java.simpleName, "License expired, please renew it")
            // Listed developers keep working on an expired cached license and never trigger a
            // download.
            if (NON_FETCH_DEVELOPERS.contains(currentConfiguration!!.developer)) {
                authenticationListener.onAuthorized(currentConfiguration!!)
                return
            }
            tryFetchLicense(LICENSE)
            return
        }

        val saveTime = license.second
        JalbevanLog.i(
            AuthenticationService::class.java.simpleName,
            "License saved date: " + dateFormat.format(Date(saveTime))
        )
        // For example, a license saved 29 days ago is accepted offline, while one saved 31 days
        // ago is refetched. If that fetch fails, callbackOldLicense still authorizes with this
        // cached configuration.
        if (System.currentTimeMillis() - saveTime < TimeUnit.DAYS.toMillis(30)) {
            JalbevanLog.i(AuthenticationService::class.java.simpleName, "License is valid!")
            authenticationListener.onAuthorized(currentConfiguration!!)
            return
        }
        tryFetchLicense(LICENSE)
    }

    private fun fetchLicense(LICENSE: String) {
        JalbevanLog.i(
            AuthenticationService::class.java.simpleName,
            "Fetch license"
        )
        downloadTask = NetworkFileTask(downloadCallback)
        downloadTask!!.execute(LICENSE)
    }

    private val downloadCallback = object : NetworkCallback<ByteArray> {

        override fun onSuccess(result: ByteArray) {
            onLicenseDownloaded(result)
        }

        override fun onFailure(message: String) {
            JalbevanLog.e(AuthenticationService::class.java.simpleName, "Could not fetch license: $message")
            // A failed download does not block an already cached license, because
            // callbackOldLicense authorizes with it when present.
            callbackOldLicense("Could not fetch license: $message")
        }

        override fun onProgressUpdate(progressCode: Int, percentComplete: Int) {
        }

        override fun finishDownloading() {
            downloadTask?.cancel(true)
        }

        // Supplies the connectivity state that NetworkFileTask checks.
        override fun getActiveNetworkInfo(): NetworkInfo? {
            return (context.getSystemService(
                Context.CONNECTIVITY_SERVICE
            ) as ConnectivityManager).activeNetworkInfo
        }
    }

    /**
     * The key pair comes from getJalbevanKeys(developerKey) and is turned into uppercase hex text.
     * The bytes of that text, two per original byte, are what the cipher receives. The plaintext
     * must be a JSON array whose first element is the license object. Malformed JSON, or a license
     * missing a required field, ends in a JSONException and yields null.
     */
    protected open fun decryptLicense(licenseData: ByteArray): LicenseConfiguration? {
        val trespassio = getJalbevanKeys(developerKey)
        val tresskeybytes = trespassio.first.toHexUpper()
        val tresivbytes = trespassio.second.toHexUpper()

        val decryptedData = CryptoHandler.getInstance().decrypt(
            licenseData,
            tresskeybytes.toByteArray(),
            tresivbytes.toByteArray()
        )
        val licenseAsString = String(decryptedData)

        return try {
            val jsonObject = JSONArray(licenseAsString)
            LicenseConfiguration(jsonObject.get(0).toString())

        } catch (e: JSONException) {
            null
        }
    }

    private fun onLicenseDownloaded(licenseData: ByteArray) {
        val currentConfiguration = decryptLicense(licenseData)
        // Unlike a network failure, a decoding error or an unapproved key reports onError with no
        // fallback to the cached license.
        if (currentConfiguration == null) {
            authenticationListener.onError("JalbevanConfigurations Decoding error")
            return
        }
        if (!currentConfiguration.approved) {
            JalbevanLog.i(this::class.java.simpleName, "RenewKeyMessage")
            authenticationListener.onError("Your key is not valid. Please contact support@sdk-vendor.example to renew your key")
            return
        }


        JalbevanLog.i(this::class.java.simpleName,"Key Expiration Date = " + currentConfiguration.until)
        val time = dateFormat.parse(currentConfiguration.until).time
        if (time < System.currentTimeMillis()) {
            JalbevanLog.e(this::class.java.simpleName, "License expired, please renew it")
            // An expired download falls back to the cached configuration if one exists, and the
            // expired data is not cached.
            callbackOldLicense("Your Key has expired on: " + currentConfiguration.until)
            return
        }
        // Stored as uppercase hex so that hexToByteArray in checkLicense restores the same bytes.
        sharedPreferencesManager.setLicense(developerKey, licenseData.toHexUpper())
        JalbevanLog.i(AuthenticationService::class.java.simpleName, "License is valid")
        authenticationListener.onAuthorized(currentConfiguration)
    }

    private fun callbackOldLicense(errorMsg: String) {
        if (currentConfiguration != null) {
            JalbevanLog.i(AuthenticationService::class.java.simpleName, "Proceeding with the old license")
            authenticationListener.onAuthorized(currentConfiguration!!)
        } else {
            authenticationListener.onError(errorMsg)
        }
    }

    interface AuthenticationListener {
        fun onAuthorized(licenseConfiguration: LicenseConfiguration)
        fun onError(message :String)
    }

    /**
     * In offline mode there is no fallback, so an expired or stale cached license ends in onError.
     */
    private fun tryFetchLicense(LICENSE: String) {
        if (offlineMode) {
            authenticationListener.onError("Not connected to internet");
        } else {
            fetchLicense(LICENSE)
        }
    }

    /**
     * Reads the whole asset in one read sized by available(). Any IOException, including a missing
     * asset, returns false. A true result only means the listener was already called, not that the
     * license was valid.
     */
    private fun checkLocalLicense(context: Context): Boolean {
        return try {
            val `is` = context.assets.open(LOCAL_LICENSE_NAME)
            val size =
                `is`.available()
            val buffer = ByteArray(size)
            `is`.read(buffer)
            `is`.close()
            onLicenseDownloaded(buffer)
            true
        } catch (ex : IOException) {
            JalbevanLog.d(this::class.java.simpleName, "No local license found");
            false
        }
    }

    companion object {
        private const val LICENSE_URL = "https://storage.googleapis.com/sdk-vendor/license-keys/"
        private const val LICENSE_URL_BACKUP =
            "https://sdk-vendor.s3-us-west-1.amazonaws.com/license-keys/"
        /**
         * Developer names whose expired cached license is still accepted.
         */
        private val NON_FETCH_DEVELOPERS = listOf("MyFitnessPal")
        private const val LOCAL_LICENSE_NAME = "JalbevanSDK.passiosecure"
    }
}
