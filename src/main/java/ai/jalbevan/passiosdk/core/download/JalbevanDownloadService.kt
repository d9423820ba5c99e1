/*
 * Downloads a list of files in the background, saving each one into a folder and reporting results
 * through the shared JalbevanEventBus. downloadMissingFiles packs the URLs, folder and file names
 * into an Intent and queues it. onHandleWork unpacks the Intent and starts one NetworkFileTask per
 * file. A failed first attempt gets one retry through retryFile, against the backup URL if one was
 * given. The companion flag isRunning is set when work starts and cleared when the file with the
 * last index finishes.
 */
package ai.jalbevan.passiosdk.core.download

import ai.jalbevan.passiosdk.core.event.JalbevanEventBus
import ai.jalbevan.passiosdk.core.network.NetworkCallback
import ai.jalbevan.passiosdk.core.network.NetworkFileTask
import ai.jalbevan.passiosdk.core.utils.FileUtil
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log
import androidx.core.app.JobIntentService
import java.nio.ByteBuffer

class JalbevanDownloadService : JobIntentService() {
    override fun onHandleWork(intent: Intent) {
        // Set before any task starts. Only the callback for the last list index clears it,
        // whatever order the other files finish in.
        isRunning = true
        // The `!!` here throws if an extra is absent. downloadMissingFiles always sets the base
        // URL, the folder and the list.
        val baseUrl = intent.getStringExtra(BASE_URL_EXTRA)!!
        val backupUrl = intent.getStringExtra(BACKUP_URL_EXTRA)
        val downloadFolder = intent.getStringExtra(DOWNLOAD_FOLDER_EXTRA)!!
        val missingFiles = intent.getStringArrayListExtra(MISSING_FILES_EXTRA)!!
        downloadFiles(missingFiles, baseUrl, backupUrl, downloadFolder)
    }

    /**
     * Makes a single second attempt at one file. Success saves and broadcasts the file just as a
     * first attempt would; failure broadcasts an error and is never retried again.
     */
    internal fun retryFile(fileName: String, baseUrl: String, pathToDownloadFolder: String, currentIndex: Int, lastIndex: Int) {
        Log.d(JalbevanDownloadService::class.java.simpleName, "Retrying file: $fileName")
        NetworkFileTask(object : SimpleNetworkCallback() {
            override fun onSuccess(result: ByteArray) {
                Log.i(JalbevanDownloadService::class.java.simpleName, "File $fileName successfully downloaded!")
                val buffer = ByteBuffer.wrap(result)
                val uri = FileUtil.writeFileToPath(pathToDownloadFolder, fileName, buffer)
                val path = uri.path!!
                sendBroadcastSuccessMessage(fileName, path)
                // currentIndex and lastIndex come from downloadFiles. With three files, only the
                // retry of index 2 can clear the flag.
                if (currentIndex == lastIndex) isRunning = false
            }

            override fun onFailure(message: String) {
                Log.e(JalbevanDownloadService::class.java.simpleName, "File $fileName download error: $message")
                sendBroadcastErrorMessage(fileName, message)
                if (currentIndex == lastIndex) isRunning = false
            }
        }).execute(baseUrl + fileName)
    }

    /**
     * The URL is plain concatenation of base URL and file name. For example, a base ending in "/"
     * plus "a.bin" gives ".../a.bin", so the base must carry its own separator.
     */
    private fun downloadFiles(filesToDownload: List<String>, baseUrl: String, backupUrl: String?, pathToDownloadFolder: String) {
        Log.i(JalbevanDownloadService::class.java.simpleName, "Downloading files: $filesToDownload")
        // Sent before any task starts. Each file then yields exactly one success or error event,
        // so listeners receive the count followed by that many results.
        sendBroadcastNumOfFilesToDownload(filesToDownload.size)
        for ((index, fileName) in filesToDownload.withIndex()) {
            NetworkFileTask(object : SimpleNetworkCallback() {
                override fun onSuccess(result: ByteArray) {
                    Log.i(JalbevanDownloadService::class.java.simpleName, "File $fileName successfully downloaded!")
                    val buffer = ByteBuffer.wrap(result)
                    val uri = FileUtil.writeFileToPath(pathToDownloadFolder, fileName, buffer)
                    val path = uri.path!!
                    sendBroadcastSuccessMessage(fileName, path)
                    // A first-attempt failure does not touch the flag here; retryFile handles it.
                    if (index == filesToDownload.lastIndex) isRunning = false
                }

                override fun onFailure(message: String) {
                    // With no backup URL, the retry goes to the same base URL again.
                    val url = backupUrl ?: baseUrl
                    retryFile(fileName, url, pathToDownloadFolder, index, filesToDownload.lastIndex)
                }

            }).execute(baseUrl + fileName)
        }
    }

    /**
     * Only the saved file's path goes out as the message; fileName is not included in the event.
     */
    internal fun sendBroadcastSuccessMessage(fileName: String, fileUri: String) {
        JalbevanEventBus.getInstance().submitEvent(JALBEVAN_BROADCAST_EXTRA_SUCCESS, fileUri)
    }

    private fun sendBroadcastErrorMessage(fileName: String, errorMessage: String) {
        JalbevanEventBus.getInstance().submitEvent(JALBEVAN_BROADCAST_EXTRA_ERROR, errorMessage)
    }

    private fun sendBroadcastNumOfFilesToDownload(filesToDownload: Int) {
        // The count travels as a decimal string, so 3 files gives "3".
        JalbevanEventBus.getInstance().submitEvent(JALBEVAN_BROADCAST_EXTRA_FILES_TO_DOWNLOAD, filesToDownload.toString())
    }

    /**
     * Base callback whose methods, apart from network lookup, do nothing. The anonymous subclasses
     * above override only onSuccess and onFailure.
     */
    open inner class SimpleNetworkCallback : NetworkCallback<ByteArray> {
        override fun getActiveNetworkInfo(): NetworkInfo? {
            // The class is inner so it can reach the service's applicationContext for the
            // connectivity lookup.
            return (applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        }
        override fun finishDownloading() {

        }
        override fun onSuccess(result: ByteArray) {

        }
        override fun onFailure(message: String) {

        }
        override fun onProgressUpdate(progressCode: Int, percentComplete: Int) {

        }

    }

    companion object {
        const val JOB_ID = 17838
        const val CONFIG_FILE_NAME = "jalbevan_android_configurations.json"

        private const val BASE_URL_EXTRA = "baseUrl"
        private const val BACKUP_URL_EXTRA = "backupUrl"
        private const val DOWNLOAD_FOLDER_EXTRA = "downloadFolder"
        private const val MISSING_FILES_EXTRA = "missingFiles"
        const val JALBEVAN_LOCAL_BROADCAST_EVENT = "jalbevanLocalBroadcastEvent"
        private const val JALBEVAN_CONFIGURATION_EXTRA = "jalbevanConfiguration"
        const val JALBEVAN_BROADCAST_EXTRA_SUCCESS = "jalbevanBroadcastExtraSuccess"
        const val JALBEVAN_BROADCAST_EXTRA_ERROR = "jalbevanBroadcastExtraError"
        const val JALBEVAN_BROADCAST_EXTRA_FAILED_TO_FETCH_CONFIG = "jalbevanBroadcastExtraFailedToFetchConfig"
        const val JALBEVAN_BROADCAST_EXTRA_FILES_TO_DOWNLOAD = "jalbevanBroadcastExtraFilesToDownload"
        /**
         * Shared process-wide through the companion object; it is not tied to any one service
         * instance.
         */
        var isRunning: Boolean = false

        fun downloadMissingFiles(context: Context, missingFiles: ArrayList<String>, baseUrl: String, backupUrl: String?, pathToDownloadFolder: String) {
            val intent = Intent(context, JalbevanDownloadService::class.java)
            intent.putExtra(BASE_URL_EXTRA, baseUrl)
            intent.putExtra(BACKUP_URL_EXTRA, backupUrl)
            intent.putExtra(DOWNLOAD_FOLDER_EXTRA, pathToDownloadFolder)
            intent.putStringArrayListExtra(MISSING_FILES_EXTRA, missingFiles)
            // JobIntentService expects the same job id on every enqueue for this service class, so
            // all calls share JOB_ID.
            enqueueWork(context, JalbevanDownloadService::class.java, JOB_ID, intent)
        }
    }
}
