/*
 * Starts model downloads through JalbevanDownloadService and turns the progress events that arrive
 * on JalbevanEventBus into JalbevanDownloadListener callbacks. onStart must be called before
 * downloading so the listener is registered, and onStop removes it. A start event sets the
 * expected count; each success or error event then raises the counter, and the event that brings
 * it equal to the expected count also triggers onDownloadComplete.
 */
package ai.jalbevan.passiosdk.core.download

import ai.jalbevan.passiosdk.core.event.JalbevanEventBus
import ai.jalbevan.passiosdk.core.file.JalbevanFileManager
import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File

const val JALBEVAN_STAGING_URL = "https://passiosdk.s3-us-west-1.amazonaws.com/android_models/staging/"

const val JALBEVAN_BASE_URL = "https://storage.googleapis.com/passiosdk/android_models/"

const val JALBEVAN_BACKUP_URL = "https://passiosdk.s3-us-west-1.amazonaws.com/android_models/"

class JalbevanDownloadManager(private val jalbevanFileManager: JalbevanFileManager, private val jalbevanDownloadListener: JalbevanDownloadListener) {

    /**
     * filesToDownload comes from the start event, which also resets filesDownloaded. filesDownloaded
     * counts successes and errors alike.
     */
    private var filesToDownload = 0
    private var filesDownloaded = 0

    private val eventListener = object: JalbevanEventBus.JalbevanEventListener {
        override fun onEvent(tag: String, message: String) {
            when(tag) {
                "jalbevanBroadcastExtraError" -> {
                    // Failures count toward the total, so a batch with errors still completes;
                    // onDownloadError fires before any completion call.
                    filesDownloaded++
                    Log.d(JalbevanDownloadManager::class.java.simpleName, "Download error(${message}): $filesDownloaded/$filesToDownload")
                    jalbevanDownloadListener.onDownloadError(message)
                    if(filesDownloaded == filesToDownload) {
                        Log.d(JalbevanDownloadManager::class.java.simpleName, "Download complete")
                        jalbevanDownloadListener.onDownloadComplete()
                    }
                }
                "jalbevanBroadcastExtraFilesToDownload" -> {
                    // message carries the file count as text; a non-numeric value makes toInt
                    // throw NumberFormatException.
                    filesToDownload = message.toInt()
                    filesDownloaded = 0
                    Log.d(JalbevanDownloadManager::class.java.simpleName, "Started download, files to download: $filesToDownload")
                }
                "jalbevanBroadcastExtraSuccess" -> {
                    // message is the downloaded file's path, turned into a file Uri for the
                    // listener.
                    val fileUri = Uri.fromFile(File(message))
                    filesDownloaded += 1
                    Log.d(JalbevanDownloadManager::class.java.simpleName, "Download successful: $filesDownloaded/$filesToDownload")
                    jalbevanDownloadListener.onFileDownloaded(fileUri, filesDownloaded, filesToDownload)
                    // Equality, not >=, so completion fires once, when the last expected event
                    // arrives; extra events after that do not repeat it.
                    if(filesDownloaded == filesToDownload) {
                        jalbevanDownloadListener.onDownloadComplete()
                    }
                }
            }
        }
    }

    fun onStart() {
        JalbevanEventBus.getInstance().registerListener(eventListener)
    }

    fun onStop() {
        JalbevanEventBus.getInstance().unRegisterListener(eventListener)
    }

    fun downloadFiles(context: Context, url: String?, version: Int, filesToDownload: ArrayList<String>) {
        // With url null and version 3, files come from the base URL plus "3/" with the backup URL
        // plus "3/" as fallback; a custom url "X/" gives "X/3/" and no backup.
        val urlPass = url ?: JALBEVAN_BASE_URL
        JalbevanDownloadService.downloadMissingFiles(context, filesToDownload, urlPass + version + "/",
            if (url == null) "$JALBEVAN_BACKUP_URL$version/" else null, jalbevanFileManager.getPathToDownloadFolder(context))
    }

    interface JalbevanDownloadListener {
        fun onFileDownloaded(fileUri: Uri, filesDownloaded: Int, filesToDownload: Int)
        fun onDownloadComplete()
        fun onDownloadError(errorMessage: String)
    }

}
