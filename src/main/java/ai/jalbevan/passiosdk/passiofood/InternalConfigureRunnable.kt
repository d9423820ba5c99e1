/*
 * Starts the internal configuration path by checking developerKey with the SDK's existing
 * authenticationService rather than building a new one. The remaining parameters are read later by
 * InternalConfigureAuthListener and InternalConfigureAuthorizedRunnable.
 */
package ai.jalbevan.passiosdk.passiofood

import ai.jalbevan.passiosdk.core.config.JalbevanStatus

import android.content.Context

import android.net.Uri

internal class InternalConfigureRunnable(
    val outer: JalbevanSDKImpl,
    val developerKey: String,
    val autoUpdate: Boolean,
    val onComplete: (status: JalbevanStatus) -> Unit,
    val context: Context,
    val withUrl: String?,
    val withFiles: List<Uri>?
) :
    Runnable {
    override fun run() {
        outer.authenticationService.checkLicense(developerKey, InternalConfigureAuthListener(this))
    }
}
