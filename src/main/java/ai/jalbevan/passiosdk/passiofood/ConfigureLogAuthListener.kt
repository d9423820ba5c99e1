/*
 * Authentication listener for the ConfigureLogRunnable path, with the same flow as
 * ConfigureAuthListener. Success posts license handling to jalbevanQueue; errors are posted to
 * mainThreadHandler and call onSDKError.
 */
package ai.jalbevan.passiosdk.passiofood

import ai.jalbevan.passiosdk.core.authentication.AuthenticationService
import ai.jalbevan.passiosdk.core.authentication.LicenseConfiguration

import android.util.Log

internal class ConfigureLogAuthListener(val outer: ConfigureLogRunnable) :
    AuthenticationService.AuthenticationListener {
    override fun onAuthorized(it: LicenseConfiguration) {
        // Passes itself so the runnable can reach the SDK and onSDKReady through outer links.
        outer.outer.jalbevanQueue.postJob(ConfigureLogLicenseFetchedRunnable(this, it))
    }

    override fun onError(message: String) {
        // Logs with android.util.Log under the fixed tag "JalbevanSDK", not JalbevanLog, then reports
        // via mainThreadHandler.
        Log.e("JalbevanSDK", message)
        outer.outer.mainThreadHandler.post(object : Runnable {
            override fun run() {
                outer.onSDKError(message)
            }
        })
    }
}
