/*
 * Does the same work as ConfigureLicenseFetchedRunnable without debug logging. It stores the
 * license, initializes from asset models at the shipped version and records and forwards the
 * status. It then posts ConfigureLogStatusPostedRunnable, whatever the status.
 */
package ai.jalbevan.passiosdk.passiofood

import ai.jalbevan.passiosdk.core.authentication.LicenseConfiguration

internal class ConfigureLogLicenseFetchedRunnable(
    val outer: ConfigureLogAuthListener,
    val licenseConfiguration: LicenseConfiguration
) : Runnable {
    override fun run() {
        outer.outer.outer.licenseConfiguration = licenseConfiguration
        val version: Int =
            outer.outer.outer.jalbevanFileManager.getShippedVersion(outer.outer.context, licenseConfiguration)
        val jalbevanStatus =
            outer.outer.outer.initializeSDKWithAssetModels(outer.outer.context, licenseConfiguration, version)
        // Status is stored and given to jalbevanRecognizer before the ready callback is posted.
        outer.outer.outer.updateJalbevanStatus(jalbevanStatus)
        outer.outer.outer.jalbevanRecognizer.onJalbevanStatus(jalbevanStatus)
        outer.outer.outer.mainThreadHandler.post(ConfigureLogStatusPostedRunnable(this))
    }

}
