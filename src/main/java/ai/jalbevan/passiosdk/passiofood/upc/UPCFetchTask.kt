package ai.jalbevan.passiosdk.passiofood.upc

import ai.jalbevan.passiosdk.core.network.NetworkCallback
import ai.jalbevan.passiosdk.core.network.NetworkTask

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL

import javax.net.ssl.HttpsURLConnection

class UPCFetchTask(
    private val authorization: String,
    callback: NetworkCallback<String>,
) : NetworkTask<String>(callback) {

    override fun downloadUrl(url: URL): String? {
        var connection: HttpsURLConnection? = null
        try {
            // A non-HTTPS connection casts to null, which skips the block and returns null.
            connection = url.openConnection() as? HttpsURLConnection
            connection?.run {
                // Timeout for reading InputStream set to 3000ms.
                readTimeout = 3000
                // Timeout for connection.connect() set to 3000ms.
                connectTimeout = 3000
                // For this use case, set HTTP method to GET.
                requestMethod = "GET"
                setRequestProperty("Authorization", authorization)

                // Needs to be true since this request is carrying an input (response) body.
                doInput = true
                // Open communications link (network traffic occurs here).
                connect()
                publishProgress(0)
                val responseCode: Int = responseCode
                // Any status other than 200, including other 2xx codes, is treated as a failure.
                if (responseCode != HttpsURLConnection.HTTP_OK) {
                    throw IOException("HTTP error code: $responseCode")
                }
                // Retrieve the response body as an InputStream.
                publishProgress(1, 0)
                val reader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(reader)
                val builder = StringBuilder()
                // readLine drops line terminators, so a multi-line body comes back joined without
                // newlines.
                var inputLine = bufferedReader.readLine()
                while (inputLine != null) {
                    builder.append(inputLine)
                    inputLine = bufferedReader.readLine()
                }
                bufferedReader.close()
                reader.close()
                return builder.toString()
            }
        } finally {
            // Close Stream and disconnect HTTPS connection.
            connection?.inputStream?.close()
            connection?.disconnect()
        }
        // Reached only when the connection was not HTTPS.
        return null
    }

}
