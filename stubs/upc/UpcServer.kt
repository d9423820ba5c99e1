// Stand-in for the UPC product server and its token server, which the food SDK's UPCService uses
// (the real ones can't be had): HTTPS on 127.0.0.1 (LocalHttps). POST /oauth/token issues a bearer
// token to a client_credentials request with a client id and secret; GET /products/<code> answers
// the product of that barcode (or OCR code) from a data file (products.json beside this file) to a
// holder of an issued token, 404 for an unknown code, 401 without a token. A code is a GTIN in any
// of its lengths: UPC-A's 12 digits find the product kept under EAN-13's 13 (a leading 0), and
// back. Point the SDK at it with -Djalbevan.upc.url=<url>products/
// -Djalbevan.token.url=<url>oauth/token -Djalbevan.upc.client=<client id>:<secret>.
package upc

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet

class UpcServer(dataFile: File) {

    private val products = JSONObject(dataFile.readText()).getJSONObject("products")
    private val tokens = CopyOnWriteArraySet<String>()

    private val server = LocalHttps.server().apply {
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }

    val url get() = "https://127.0.0.1:${server.address.port}/"

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val (code, body) = when {
            exchange.requestMethod == "POST" && path == "/oauth/token" -> issueToken(JSONObject(exchange.requestBody.readBytes().decodeToString()))
            exchange.requestMethod == "GET" && path.startsWith("/products/") ->
                if (exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") !in tokens) 401 to """{"error":"unauthorized"}"""
                else product(path.removePrefix("/products/"))?.let { 200 to it.toString() } ?: (404 to """{"error":"not found"}""")
            else -> 404 to """{"error":"not found"}"""
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun product(code: String) =
        products.keys().asSequence().find { it.padStart(14, '0') == code.padStart(14, '0') }?.let { products.getJSONObject(it) }

    private fun issueToken(request: JSONObject): Pair<Int, String> {
        if (request.optString("grant_type") != "client_credentials" || request.optString("client_id").isEmpty() ||
            request.optString("client_secret").isEmpty()
        ) return 401 to """{"error":"invalid_client"}"""
        val token = UUID.randomUUID().toString()
        // Issued tokens are never removed, so one still works after the 3600 seconds the reply
        // announces.
        tokens += token
        return 200 to JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600).toString()
    }
}
