package ai.jalbevan.passiosdk.passiofood

import ai.jalbevan.passiosdk.core.config.JalbevanStatus

internal class DownloadStatusCopyRunnable(
    val outer: DownloadCompleteTask,
    val status: JalbevanStatus
) : Runnable {
    /**
     * configurationCompletion is read when run, so the latest assigned completion gets status.
     */
    override fun run() {
        outer.outer.configurationCompletion(status)
    }

}
