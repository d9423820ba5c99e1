/*
 * Delivers the captured status to outer.impl.configurationCompletion, looking up the callback when
 * run rather than when constructed.
 */
package ai.jalbevan.passiosdk.passiofood

import ai.jalbevan.passiosdk.core.config.JalbevanStatus

internal class DownloadStatusCopyRunnable(
    val outer: DownloadCompleteRunnable,
    val status: JalbevanStatus
) : Runnable {
    override fun run() {
        outer.impl.configurationCompletion(status)
    }

}
