/*
 * Receives connectivity lookups, progress, success, failure and completion calls from a background
 * network task.
 */
package ai.jalbevan.passiosdk.core.network

import android.net.NetworkInfo

interface NetworkCallback<T> {
    fun getActiveNetworkInfo(): NetworkInfo?
    fun onSuccess(result: T)
    fun onFailure(message: String)
    fun onProgressUpdate(progressCode: Int, percentComplete: Int)
    fun finishDownloading()
}
