/*
 * Each look-up reads its settings anew and fetches a token through TokenService. It then runs a
 * UPCFetchTask on the thread-pool executor and parses the answer into JalbevanIDAttributes. Every
 * failure branch reports null to the same callback.
 */
package ai.jalbevan.passiosdk.passiofood.upc

import ai.jalbevan.passiosdk.core.authentication.TokenService
import ai.jalbevan.passiosdk.core.network.NetworkCallback
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanIDAttributes
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanIDEntityType

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.AsyncTask

/**
 * Looks a barcode or an OCR code up on the UPC product server (base URL: the system property
 * jalbevan.upc.url, client credentials: jalbevan.upc.client), authorised by a token from the
 * TokenService (its URL: jalbevan.token.url). Every look-up answers once: the product's
 * attributes, or null when it is unknown, unreadable or can't be fetched.
 */
internal class UPCService(private val context: Context, private val offlineMode: Boolean) {

    private val tokenService = TokenService(context)

    fun getJalbevanIDAttributesFor(
        code: String,
        type: JalbevanIDEntityType,
        dev: Boolean,
        onAttributesFetched: (JalbevanIDAttributes?) -> Unit
    ) {
        val baseUrl = System.getProperty(URL_SETTING)
        // The client setting needs exactly two colon-separated parts; "a:b:c" splits into three
        // and makes the look-up answer null.
        val client = System.getProperty(CLIENT_SETTING)?.split(":")
        // These early answers come synchronously, before the method returns.
        if (offlineMode || baseUrl == null || client == null || client.size != 2) {
            onAttributesFetched(null)
            return
        }
        // The request URL is baseUrl followed directly by the code with no separator added, so the
        // base must end where the code begins.
        tokenService.getToken(dev, client[0], client[1], baseUrl, { token ->
            UPCFetchTask(token, object : NetworkCallback<String> {
                override fun getActiveNetworkInfo(): NetworkInfo? =
                    (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo

                override fun onSuccess(result: String) {
                    onAttributesFetched(
                        try {
                            // A parse failure in UPCProduct or an exception in
                            // JalbevanIDAttributes becomes null rather than escaping the callback.
                            JalbevanIDAttributes(UPCProduct(result), type)
                        } catch (e: Exception) {
                            null
                        }
                    )
                }

                override fun onFailure(message: String) = onAttributesFetched(null)

                override fun onProgressUpdate(progressCode: Int, percentComplete: Int) {}

                override fun finishDownloading() = onAttributesFetched(null)
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl + code)
        }, { onAttributesFetched(null) })
    }

    companion object {
        /**
         * Both settings are read with System.getProperty on every call, so setting them after the
         * service is built still takes effect.
         */
        const val URL_SETTING = "jalbevan.upc.url"
        const val CLIENT_SETTING = "jalbevan.upc.client"
    }
}
