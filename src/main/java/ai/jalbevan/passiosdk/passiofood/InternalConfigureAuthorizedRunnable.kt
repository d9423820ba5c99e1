/*
 * Runs on jalbevanQueue after an authorized license and loads models through versionManager in one
 * of three ways. autoUpdate takes priority over withUrl, and withUrl over withFiles. With
 * autoUpdate, remote files are configured with a null URL; otherwise a non-null withUrl is the
 * source; otherwise external files are used. Each branch posts its own done runnable, and all of
 * them call onComplete with the status.
 */
package ai.jalbevan.passiosdk.passiofood

import ai.jalbevan.passiosdk.core.authentication.LicenseConfiguration
import ai.jalbevan.passiosdk.core.utils.JalbevanLog

internal class InternalConfigureAuthorizedRunnable(
    val outer: InternalConfigureAuthListener,
    val licenseConfiguration: LicenseConfiguration
) : Runnable {
    override fun run() {
        JalbevanLog.d(outer::class.java.simpleName, "On license fetched")
        // Stored before branching, so all three paths find it on the SDK.
        outer.outer.outer.licenseConfiguration = licenseConfiguration
        if (outer.outer.autoUpdate) {
            // Set before configureSDKWithRemoteFiles runs, so anything calling
            // configurationCompletion during or after that call reaches this caller's onComplete.
            outer.outer.outer.configurationCompletion = outer.outer.onComplete
            val status =
                outer.outer.outer.versionManager.configureSDKWithRemoteFiles(outer.outer.context, licenseConfiguration, null)
            outer.outer.outer.updateJalbevanStatus(status)
            outer.outer.outer.jalbevanRecognizer.onJalbevanStatus(status)
            outer.outer.outer.mainThreadHandler.post(InternalConfigureAutoUpdateDoneRunnable(this, status))
        } else if (outer.outer.withUrl != null) {
            outer.outer.outer.configurationCompletion = outer.outer.onComplete
            val status = outer.outer.outer.versionManager.configureSDKWithRemoteFiles(
                outer.outer.context,
                licenseConfiguration,
                outer.outer.withUrl
            )
            outer.outer.outer.updateJalbevanStatus(status)
            outer.outer.outer.jalbevanRecognizer.onJalbevanStatus(status)
            outer.outer.outer.mainThreadHandler.post(InternalConfigureUrlDoneRunnable(this, status))
        } else {
            // This branch leaves configurationCompletion unchanged, and a null withFiles is passed
            // as an empty list.
            val status = outer.outer.outer.versionManager.configureSDKWithExternalFiles(
                outer.outer.context,
                licenseConfiguration,
                outer.outer.withFiles ?: emptyList()
            )
            JalbevanLog.d(
                outer::class.java.simpleName,
                "External file config finished - $status"
            )
            // In every branch the status is stored and sent to jalbevanRecognizer before onComplete
            // is posted.
            outer.outer.outer.updateJalbevanStatus(status)
            outer.outer.outer.jalbevanRecognizer.onJalbevanStatus(status)
            outer.outer.outer.mainThreadHandler.post(InternalConfigureExternalDoneRunnable(this, status))
        }
    }

}
