/*
 * Runs on jalbevanQueue after ConfigureAuthListener reports an authorized license. It stores the
 * license on the SDK, reads the shipped model version and initializes the SDK from asset models.
 * It then publishes the resulting status. It reaches the SDK, context and callbacks through outer
 * links: ConfigureAuthListener, then ConfigureRunnable, then JalbevanSDKImpl.
 */
package ai.jalbevan.passiosdk.passiofood

import ai.jalbevan.passiosdk.core.authentication.LicenseConfiguration
import ai.jalbevan.passiosdk.core.utils.JalbevanLog

internal class ConfigureLicenseFetchedRunnable(
    val outer: ConfigureAuthListener,
    val licenseConfiguration: LicenseConfiguration
) : Runnable {
    override fun run() {
        JalbevanLog.d(JalbevanSDKImpl::class.java.simpleName, "On license fetched")
        // Stored on the SDK first, so it is already set when the version lookup and asset
        // initialization run.
        outer.outer.outer.licenseConfiguration = this@ConfigureLicenseFetchedRunnable.licenseConfiguration
        val version: Int =
            outer.outer.outer.jalbevanFileManager.getShippedVersion(outer.outer.context, licenseConfiguration)
        val jalbevanStatus = outer.outer.outer.initializeSDKWithAssetModels(
            outer.outer.context,
            licenseConfiguration,
            version
        )
        // Status is stored and given to jalbevanRecognizer before onSDKReady is posted. onSDKReady
        // fires for any status, error included.
        outer.outer.outer.updateJalbevanStatus(jalbevanStatus)
        outer.outer.outer.jalbevanRecognizer.onJalbevanStatus(jalbevanStatus)
        JalbevanLog.d(JalbevanSDKImpl::class.java.simpleName, "Asset file config finished - $jalbevanStatus")
        // Posting to mainThreadHandler moves onSDKReady off the queue thread onto that handler's
        // thread.
        outer.outer.outer.mainThreadHandler.post(ConfigureStatusPostedRunnable(this))
    }
}
