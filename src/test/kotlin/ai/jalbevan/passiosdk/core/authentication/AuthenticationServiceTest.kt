/*
 * Tests the licence rules of AuthenticationService under Robolectric. A cached licence is used
 * while it is under thirty days old and unexpired. Otherwise a fetch is tried, and it fails with
 * "Not connected to internet". A downloaded licence must be approved and unexpired before it is
 * reported and cached. Decryption is overridden to read the bytes as JSON, and cache entries are
 * written straight into shared preferences. A Listener records each outcome.
 */
package ai.jalbevan.passiosdk.core.authentication

import ai.jalbevan.passiosdk.core.aes.toHexUpper
import ai.jalbevan.passiosdk.core.sharedpreferences.CorePreferencesManager
import ai.jalbevan.passiosdk.passiofood.FoodSdkTestFiles.licence
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

/**
 * The licence rules, with licence JSON handed to the code behind decryption (no licence is
 * encrypted here). The service is offline, so a licence fetch ends in "Not connected to internet".
 */
@RunWith(RobolectricTestRunner::class)
class AuthenticationServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The same key is written into every cached entry and passed to every checkLicense call.
     */
    private val key = "k".repeat(42)

    /**
     * Holds the last licence or error reported. The tests read these fields right after
     * checkLicense returns, so the paths tested here report back before that call ends.
     */
    private class Listener : AuthenticationService.AuthenticationListener {
        var authorized: LicenseConfiguration? = null
        var error: String? = null
        override fun onAuthorized(licenseConfiguration: LicenseConfiguration) { authorized = licenseConfiguration }
        override fun onError(message: String) { error = message }
    }

    /**
     * decryptLicense turns the bytes into a String as UTF-8, so a licence written as plain JSON
     * reaches LicenseConfiguration unchanged.
     */
    private val service = object : AuthenticationService(context, true) {
        override fun decryptLicense(licenseData: ByteArray) = LicenseConfiguration(String(licenseData))
    }

    /**
     * Writes the entry as key||savedAt||upper-case hex of the licence, where savedAt is in
     * milliseconds. commit() writes synchronously, so the next check already sees the entry.
     */
    private fun cache(licence: String, savedAt: Long) =
        context.getSharedPreferences(CorePreferencesManager.PREF_NAME, Context.MODE_PRIVATE).edit()
            .putString("license", "$key||$savedAt||${licence.toByteArray().toHexUpper()}").commit()

    private fun check() = Listener().also { service.checkLicense(key, it) }

    /**
     * The listener reaches the service only through checkLicense, so that call runs first. Its
     * offline error is then cleared. The private onLicenseDownloaded is called by reflection with
     * the licence bytes, so the listener holds only the download's verdict.
     */
    private fun download(licence: String) = Listener().also {
        service.checkLicense(key, it)
        it.error = null
        AuthenticationService::class.java.getDeclaredMethod("onLicenseDownloaded", ByteArray::class.java)
            .apply { isAccessible = true }.invoke(service, licence.toByteArray())
    }

    @Test
    fun withoutACachedLicenceTheLicenceIsFetched() {
        val listener = check()
        assertNull(listener.authorized)
        assertEquals("Not connected to internet", listener.error)
    }

    @Test
    fun aCachedLicenceServesThirtyDaysThenIsFetchedAgain() {
        cache(licence(), System.currentTimeMillis() - TimeUnit.DAYS.toMillis(29))
        assertEquals("test", check().authorized?.developer)

        cache(licence(), System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31))
        val listener = check()
        assertNull(listener.authorized)
        assertEquals("Not connected to internet", listener.error)
    }

    @Test
    fun anExpiredCachedLicenceIsFetchedAgainUnlessItsDeveloperNeverFetches() {
        cache(licence(until = "2000-01-01"), System.currentTimeMillis())
        assertEquals("Not connected to internet", check().error)

        cache(licence(until = "2000-01-01", developer = "MyFitnessPal"), System.currentTimeMillis())
        assertEquals("MyFitnessPal", check().authorized?.developer)
    }

    @Test
    fun aFetchedLicenceMustBeApprovedAndUnexpiredAndIsThenCached() {
        val refused = download(licence(approved = false))
        assertNull(refused.authorized)
        assertEquals("Your key is not valid. Please contact support@sdk-vendor.example to renew your key", refused.error)

        val expired = download(licence(until = "2000-01-01"))
        assertNull(expired.authorized)
        assertEquals("Your Key has expired on: 2000-01-01", expired.error)
        assertNull(CorePreferencesManager(context).getLicense(key))

        val valid = download(licence())
        assertEquals("test", valid.authorized?.developer)
        assertNotNull(CorePreferencesManager(context).getLicense(key))
    }
}
