/*
 * Starts the ConfigureLogRunnable path by building a new AuthenticationService for the current
 * offlineMode and checking developerKey, with ConfigureLogAuthListener handling the result.
 */
package ai.jalbevan.passiosdk.passiofood

import ai.jalbevan.passiosdk.core.authentication.AuthenticationService

import android.content.Context

internal class ConfigureLogRunnable(
    val outer: JalbevanSDKImpl,
    val context: Context,
    val developerKey: String,
    val onSDKReady: () -> Unit,
    val onSDKError: (String) -> (Unit)
) :
    Runnable {
    override fun run() {
        // The also block runs checkLicense before the assignment completes, so
        // authenticationService still holds its previous value while checkLicense executes.
        outer.authenticationService = AuthenticationService(context, outer.offlineMode).also {
            it.checkLicense(developerKey, ConfigureLogAuthListener(this))
        }
    }
}
