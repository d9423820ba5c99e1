package ai.jalbevan.passiosdk.core.network

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL

import javax.net.ssl.HttpsURLConnection

class NetworkFileTask internal constructor(callback: NetworkCallback<ByteArray>) :
    NetworkTask<ByteArray>(callback) {

    @Throws(IOException::class)
    public override fun downloadUrl(url: URL): ByteArray? {
        var connection: HttpsURLConnection? = null
        var result: ByteArray? = null
        try {
            // A URL that is not HTTPS gives a null connection, so nothing is requested and null is
            // returned, which NetworkTask reports as "No response received."
            connection = url.openConnection() as? HttpsURLConnection
            if (connection !=null) {
                // Timeout for reading InputStream set to 1500ms.
                connection.readTimeout = 1500
                // Timeout for connection.connect() set to 1500ms.
                connection.connectTimeout = 1500
                // For this use case, set HTTP method to GET.
                connection.requestMethod = "GET"
                // Already true by default but setting just in case; needs to be true since this
                // request
                // is carrying an input (response) body.
                connection.doInput = true
                // Open communications link (network traffic occurs here).
                connection.connect()
                // Progress is published once the link is open, then again with 0 percent before
                // the body is read.
                publishProgress(0)
                val responseCode = connection.responseCode
                // Any status other than 200 throws, so the body of an error response is never
                // read.
                if (responseCode != HttpsURLConnection.HTTP_OK) {
                    throw IOException("HTTP error code: $responseCode")
                }
                // Retrieve the response body as an InputStream.
                publishProgress(1, 0)
                connection.inputStream?.let { stream ->
                    val output = ByteArrayOutputStream()

                    var read: Int
                    val buffer = ByteArray(1024)
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while (stream.read(buffer, 0, buffer.size).also { read = it } != -1) {
                        output.write(buffer, 0, read)
                    }
                    result = output.toByteArray()
                }
            }

        } finally {
            // Runs whether the body was read or an exception was thrown.
            connection?.inputStream?.close()
            connection?.disconnect()
        }
        return result
    }
}
