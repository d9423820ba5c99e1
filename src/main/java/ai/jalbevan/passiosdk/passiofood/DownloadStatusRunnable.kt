/*
 * Passes the captured status to outer.impl.configurationCompletion; the callback is read at run
 * time, so it is whichever one is set then.
 */
package ai.jalbevan.passiosdk.passiofood

import ai.jalbevan.passiosdk.core.config.JalbevanStatus

internal class DownloadStatusRunnable(
    val outer: DownloadCompleteRunnable,
    val status: JalbevanStatus
) : Runnable {
    override fun run() {
        outer.impl.configurationCompletion(status)
    }

}
