/*
 * Fetches an access token with the OAuth client-credentials grant. downloadUrl opens an HTTPS
 * connection to the given URL and POSTs the JSON body from createJSONRequest. It returns the whole
 * response body as one string. A status other than 200 is thrown as an IOException, and a URL that
 * doesn't open an HTTPS connection returns null.
 */
package ai.jalbevan.passiosdk.core.authentication

import ai.jalbevan.passiosdk.core.network.NetworkCallback
import ai.jalbevan.passiosdk.core.network.NetworkTask
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class TokenFetchTask(
    private val clientID: String,
    private val clientSecret: String,
    private val audience: String,
    networkTaskCallback: NetworkCallback<String>
): NetworkTask<String>(networkTaskCallback) {

    override fun downloadUrl(url: URL): String? {
        var result: String? = null
        var connection: HttpsURLConnection? = null

        try {
            // The safe cast turns a plain http URL into null rather than a ClassCastException, so
            // nothing is sent.
            connection = url.openConnection() as? HttpsURLConnection
            if (connection == null)
                return null

            // Both limits are 3000 ms, so a stalled connect or read ends in an exception after
            // three seconds.
            connection.readTimeout = 3000
            connection.connectTimeout = 3000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.doInput = true
            connection.setRequestProperty("Content-Type", "application/json")

            val jsonObject = createJSONRequest(clientID, clientSecret, audience)

            //Send request
            val outputStream = connection.outputStream
            val writer = BufferedWriter(OutputStreamWriter(outputStream))
            writer.write(jsonObject.toString())
            writer.flush()
            writer.close()
            outputStream.close()

            connection.connect()
            // Progress 0 marks a sent request; (1, 0) below marks an accepted status before
            // reading.
            publishProgress(0)

            // Error bodies are never returned as a result, only the status code inside the
            // exception.
            if (connection.responseCode != HttpsURLConnection.HTTP_OK) {
                throw IOException("HTTP error code: " + connection.responseCode)
            }
            publishProgress(1, 0)
            val stream = connection.inputStream

            val streamReader = InputStreamReader(stream)
            val buffReader = BufferedReader(streamReader)
            val responseStrBuilder = StringBuilder()

            var inputStr: String? = null
            // The lambda assigns and tests in one expression; readLine drops line breaks, so lines
            // are joined without separators.
            while ({ inputStr = buffReader.readLine(); inputStr }() != null) {
                responseStrBuilder.append(inputStr)
            }

            buffReader.close()
            streamReader.close()
            result = responseStrBuilder.toString()
        } finally {
            if (connection != null) {
                connection.inputStream?.close()
            }
            connection?.disconnect()
        }

        return result
    }

    private fun createJSONRequest(
        clientId: String,
        clientSecret: String,
        audience: String
    ): JSONObject {

        val jsonObject = JSONObject()

        jsonObject.put("client_id", clientId)
        jsonObject.put("client_secret", clientSecret)
        jsonObject.put("audience", audience)
        jsonObject.put("grant_type", "client_credentials")

        return jsonObject
    }
}
