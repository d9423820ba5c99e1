/*
 * Runs on mainThreadHandler for the autoUpdate branch and hands the status computed on
 * jalbevanQueue to InternalConfigureRunnable's onComplete.
 */
package ai.jalbevan.passiosdk.passiofood

import ai.jalbevan.passiosdk.core.config.JalbevanStatus

internal class InternalConfigureAutoUpdateDoneRunnable(
    val outer: InternalConfigureAuthorizedRunnable,
    val status: JalbevanStatus
) : Runnable {
    override fun run() {
        outer.outer.outer.onComplete(status)
    }

}
