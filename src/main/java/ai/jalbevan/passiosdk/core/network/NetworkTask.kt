package ai.jalbevan.passiosdk.core.network

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.AsyncTask

import org.json.JSONException

import java.io.IOException
import java.net.URL

/**
 * {@code AsyncTask} implementation that executes an HTTP request in the
 * background. Subclasses must handle parsing the result returned by the
 * HTTP request.
 */
abstract class NetworkTask<T> internal constructor (
    /** Callback interface for delivering the result to the UI.  */
    private val callback: NetworkCallback<T>) : AsyncTask<String?, Int?, NetworkTask.Result<T>?>() {

    /**
     * Runs on the UI thread before doInBackground. A null NetworkInfo counts as connected; only a
     * disconnected network, or one that is neither Wi-Fi nor mobile, cancels the task.
     */
    override fun onPreExecute() {
        val networkInfo: NetworkInfo? = callback.getActiveNetworkInfo()
        if (networkInfo != null && (!networkInfo.isConnected ||
                (networkInfo.type != ConnectivityManager.TYPE_WIFI && networkInfo.type != ConnectivityManager.TYPE_MOBILE))
        ) {
            // If no connectivity, cancel task and report the failure to the Callback.
            callback.onFailure(NO_INTERNET_CONNECTION)
            // AsyncTask does not call onPostExecute for a cancelled task, so onFailure is the only
            // callback the caller gets here.
            cancel(true)
        }
    }

    /**
     * Defines work to perform on the background thread.
     *
     * @param urlStrings the network resource as string
     */
    override fun doInBackground(vararg urlStrings: String?): Result<T>? {
        var result: Result<T>? = null
        // Only the first URL is used; with none, null is returned and onPostExecute ends in
        // finishDownloading.
        if (!isCancelled && urlStrings.isNotEmpty()) {
            var urlString: String = urlStrings[0].toString()
            try {
                val url = URL(urlString)
                val resultValue: T? = downloadUrl(url)
                if (resultValue != null) {
                    result = Result(resultValue)
                } else {
                    throw IOException("No response received.")
                }
            } catch (e: Exception) {
                // Every exception, including a malformed URL, becomes a failed Result instead of
                // escaping the background thread.
                result = Result(e)
            }
        }
        return result
    }

    /**
     * Updates the [NetworkCallback] with the result.
     */
    override fun onPostExecute(result: Result<T>?) {
        // An exception takes priority over a value; a null result calls neither onSuccess nor
        // onFailure.
        if (result != null && result.exception != null) {
            callback.onFailure(result.exception?.message ?: "Failed to execute request")
        } else if (result != null && result.resultValue != null) {
            callback.onSuccess(result.resultValue!!)
        } else {
            callback.finishDownloading()
        }
    }


    /**
     * Override to add network resource as specified by a URL. May be a file or a web service.
     */
    @Throws(IOException::class, JSONException::class)
    abstract fun downloadUrl(url: URL): T?


    class Result<T> {
        // Exactly one of these two fields is set, by whichever constructor was used.
        var resultValue: T? = null
        var exception: Exception? = null

        constructor(resultValue: T) {
            this.resultValue = resultValue
        }

        constructor(exception: Exception) {
            this.exception = exception
        }
    }

    companion object {
        const val NO_INTERNET_CONNECTION = "Not connected to internet"
    }
}
