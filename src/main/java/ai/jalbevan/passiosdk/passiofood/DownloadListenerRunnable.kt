/*
 * Reports outer.impl.downloadedFiles to downloadListener; does nothing when the listener is null.
 */
package ai.jalbevan.passiosdk.passiofood

internal class DownloadListenerRunnable(val outer: DownloadCompleteRunnable) : Runnable {
    override fun run() {
        outer.impl.downloadListener?.onCompletedDownloadingAllFiles(outer.impl.downloadedFiles)
    }

}
