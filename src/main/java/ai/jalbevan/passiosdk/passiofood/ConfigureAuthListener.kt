package ai.jalbevan.passiosdk.passiofood

import ai.jalbevan.passiosdk.core.authentication.AuthenticationService
import ai.jalbevan.passiosdk.core.authentication.LicenseConfiguration
import ai.jalbevan.passiosdk.core.utils.JalbevanLog

internal class ConfigureAuthListener(val outer: ConfigureRunnable) :
    AuthenticationService.AuthenticationListener {
    /**
     * Licensed work goes to jalbevanQueue rather than running in this callback.
     */
    override fun onAuthorized(it: LicenseConfiguration) {
        outer.outer.jalbevanQueue.postJob(ConfigureLicenseFetchedRunnable(this, it))
    }

    override fun onError(message: String) {
        JalbevanLog.e(this::class.java.simpleName, message)
        // Errors skip jalbevanQueue and go straight to mainThreadHandler; on this path onSDKReady is
        // not called.
        outer.outer.mainThreadHandler.post(object : Runnable {
            override fun run() {
                outer.onSDKError(message)
            }
        })
    }
}
