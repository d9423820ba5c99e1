package ai.jalbevan.passiosdk.core.authentication

import ai.jalbevan.passiosdk.core.network.NetworkCallback
import ai.jalbevan.passiosdk.core.sharedpreferences.TokenPreferencesManager
import ai.jalbevan.passiosdk.core.utils.JalbevanLog
import android.content.Context
import android.net.NetworkInfo
import android.os.AsyncTask
import org.json.JSONObject

private const val DEV_TOKEN_URL = "https://auth-dev.sdk.example/oauth/token"
private const val TOKEN_URL = "https://auth.sdk.example/oauth/token"
/**
 * The system property that points the token requests at another server, such as a stand-in.
 */
const val TOKEN_URL_SETTING = "jalbevan.token.url"

class TokenService(context: Context) {

    /**
     * While a fetch is in flight, further getToken calls start none: their callbacks wait in
     * [waiting] with the first call's, and each is answered when the fetch ends.
     */
    private var fetchInProgress = false
    private val waiting = mutableListOf<Pair<(String) -> Unit, (String) -> Unit>>()

    private val tokenPreferencesManager = TokenPreferencesManager(context)

    fun getToken(
        dev: Boolean,
        clientID: String,
        clientSecret: String,
        audience: String,
        callback: (String) -> Unit,
        errorCallback: (String) -> Unit
    ) {
        if (fetchInProgress) {
            waiting += callback to errorCallback
            return
        }

        val expirationTime = tokenPreferencesManager.getTokenExpirationTime()
        //Return the stored token while it hasn't expired yet.
        if (System.currentTimeMillis() < expirationTime) {
            // A future expiration time is only saved together with a token, so a stored token
            // exists here.
            return callback(tokenPreferencesManager.getToken()!!)
        }

        //Have to request a new token
        val urlString = System.getProperty(TOKEN_URL_SETTING) ?: if (dev) DEV_TOKEN_URL else TOKEN_URL

        // Set before the task starts and cleared in both onSuccess and onFailure.
        fetchInProgress = true
        waiting += callback to errorCallback
        TokenFetchTask(
            clientID,
            clientSecret,
            audience,
            object: NetworkCallback<String> {
                override fun finishDownloading() {}

                override fun onFailure(error: String) {
                    fetchInProgress = false
                    JalbevanLog.i(
                        TokenService::class.java.simpleName,
                        "Token fetch failed - $error"
                    )
                    takeWaiting().forEach { it.second(error) }
                }

                override fun onProgressUpdate(progressCode: Int, percentComplete: Int) {}

                override fun onSuccess(result: String) {
                    fetchInProgress = false

                    val jsonObject = JSONObject(result)
                    // The "Bearer " prefix is stored too, so callers can use the value directly as
                    // an Authorization header.
                    val token = "Bearer " + jsonObject.getString("access_token")
                    // expires_in is in seconds. For example, 3600 becomes 3,600,000 ms, and the
                    // Long multiply avoids Int overflow.
                    val expirationTime = jsonObject.getInt("expires_in") * 1000L
                    JalbevanLog.i(
                        TokenService::class.java.simpleName,
                        "Token fetch success, expiration time: $expirationTime ms"
                    )
                    //Store the token with the time when it expires
                    tokenPreferencesManager.setTokenExpirationTime(
                        token,
                        System.currentTimeMillis() + expirationTime
                    )
                    takeWaiting().forEach { it.first(token) }
                }

                override fun getActiveNetworkInfo(): NetworkInfo? = null

            }
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString)

        JalbevanLog.i(TokenService::class.java.simpleName, "Token fetch request")
    }

    private fun takeWaiting() = waiting.toList().also { waiting.clear() }

}
