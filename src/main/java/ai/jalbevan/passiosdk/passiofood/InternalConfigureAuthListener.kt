/*
 * Handles the license check started by InternalConfigureRunnable. Authorization moves the rest of
 * configuration onto jalbevanQueue via InternalConfigureAuthorizedRunnable. Failure becomes an
 * error status that is stored on the SDK and then delivered to onComplete on mainThreadHandler.
 */
package ai.jalbevan.passiosdk.passiofood

import ai.jalbevan.passiosdk.core.authentication.AuthenticationService
import ai.jalbevan.passiosdk.core.authentication.LicenseConfiguration
import ai.jalbevan.passiosdk.core.config.JalbevanSDKError
import ai.jalbevan.passiosdk.core.config.JalbevanStatus
import ai.jalbevan.passiosdk.core.utils.JalbevanLog

internal class InternalConfigureAuthListener(val outer: InternalConfigureRunnable) :
    AuthenticationService.AuthenticationListener {
    override fun onAuthorized(licenseConfiguration: LicenseConfiguration) {
        outer.outer.jalbevanQueue.postJob(
            InternalConfigureAuthorizedRunnable(
                this,
                licenseConfiguration
            )
        )
    }

    override fun onError(message: String) {
        // Only the exact message "Not connected to internet" maps to NO_INTERNET_CONNECTION; any
        // other message, even a differently worded connectivity error, is reported as
        // LICENSE_KEY_HAS_EXPIRED.
        val status: JalbevanStatus = if ("Not connected to internet" == message) {
            JalbevanStatus.error(JalbevanSDKError.NO_INTERNET_CONNECTION, message)
        } else {
            JalbevanStatus.error(JalbevanSDKError.LICENSE_KEY_HAS_EXPIRED, message)
        }

        // On this error path the status is stored but not passed to jalbevanRecognizer.
        outer.outer.updateJalbevanStatus(status)
        JalbevanLog.e(this::class.java.simpleName, "License error - $status")
        outer.outer.mainThreadHandler.post(object : Runnable {
            override fun run() {
                outer.onComplete(status)
            }
        })
    }
}
