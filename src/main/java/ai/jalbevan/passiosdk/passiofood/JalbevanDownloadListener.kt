/*
 * Callback that reports each finished file, completion of all files, or an error message.
 */
package ai.jalbevan.passiosdk.passiofood

import android.net.Uri

interface JalbevanDownloadListener {
    fun onCompletedDownloadingFile(fileUri: Uri, filesLeft: Int)
    fun onCompletedDownloadingAllFiles(fileUris: List<Uri>)
    fun onDownloadError(message: String)
}
