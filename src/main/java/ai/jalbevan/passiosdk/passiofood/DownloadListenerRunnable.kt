package ai.jalbevan.passiosdk.passiofood

internal class DownloadListenerRunnable(val outer: DownloadCompleteTask) : Runnable {
    override fun run() {
        // Does nothing when downloadListener is null; otherwise passes downloadedFiles.
        outer.outer.downloadListener?.onCompletedDownloadingAllFiles(outer.outer.downloadedFiles)
    }

}
