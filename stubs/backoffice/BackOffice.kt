// Stand-in for the survey back office that com.teldaro.internal.network talks to (the real one
// can't be had): an HTTP server on 127.0.0.1 (the JDK's) that keeps visitors, their attributes,
// events, answers and survey history, and error records in memory, issues tokens, checks the
// Authorization header where the client sends it, and answers config and surveys from a data file
// (backoffice.json beside this file). Point the library at it with -Dteldaro.baseUrl=<url>.
package backoffice

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class BackOffice(dataFile: File, port: Int = 0) {
  class Request(val method: String, val path: String, val headers: Map<String, String>, val body: Any?)

  class Visitor(val id: String, val environment: String, val token: String, var user: Any?) {
    val attributes = ConcurrentHashMap<String, Any>()
    val events = CopyOnWriteArrayList<Any>()
    val answers = CopyOnWriteArrayList<Any>()
    /** History records as received, under their survey id. */
    val history = CopyOnWriteArrayList<Pair<Int, Any>>()
  }

  private val json = Moshi.Builder().build().adapter(Any::class.java)

  @Suppress("UNCHECKED_CAST")
  private val environments = (json.fromJson(dataFile.readText()) as Map<String, Any?>)["environments"] as Map<String, Map<String, Any?>>

  /** Every request received, in order; headers with lower-case names. */
  val requests = CopyOnWriteArrayList<Request>()
  val visitors = ConcurrentHashMap<String, Visitor>()
  /** Error records with their x-ul-error header. */
  val errors = CopyOnWriteArrayList<Pair<String?, Any>>()

  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
    createContext("/") { exchange -> exchange.use { answer(it) } }
    start()
  }

  val url get() = "http://127.0.0.1:${server.address.port}/"

  fun stop() = server.stop(0)

  private class Failure(val code: Int, val error: String) : Exception(error)

  private fun answer(exchange: HttpExchange) {
    val text = exchange.requestBody.readBytes().decodeToString()
    val request = Request(
      exchange.requestMethod,
      exchange.requestURI.path,
      exchange.requestHeaders.entries.associate { (name, values) -> name.lowercase() to values.joinToString(",") },
      if (text.isEmpty()) null else json.fromJson(text)
    )
    requests += request
    val (code, body) = try {
      route(request, exchange.requestURI.query.orEmpty())
    } catch (failure: Failure) {
      failure.code to mapOf("error" to failure.error)
    }
    if (body == null) {
      exchange.sendResponseHeaders(code, -1)
    } else {
      val bytes = json.toJson(body).toByteArray()
      exchange.responseHeaders.add("Content-Type", "application/json")
      exchange.sendResponseHeaders(code, bytes.size.toLong())
      exchange.responseBody.write(bytes)
    }
  }

  private fun route(request: Request, query: String): Pair<Int, Any?> {
    var groups: List<String> = emptyList()
    fun on(method: String, pattern: String): Boolean {
      if (request.method != method) return false
      groups = Regex(pattern).matchEntire(request.path)?.groupValues?.drop(1) ?: return false
      return true
    }
    val body = request.body
    return when {
      on("GET", "/1/environments/([^/]*)/config") -> 200 to environment(groups[0])["config"]
      on("POST", "/1/environments/([^/]*)/visitors") -> {
        environment(groups[0])
        val visitor = if (request.headers["authorization"] == null) {
          Visitor((visitors.size + 1).toString(), groups[0], UUID.randomUUID().toString(), body)
            .also { visitors[it.id] = it }
        } else {
          authorized(request, null).also { it.user = body }
        }
        200 to credentials(visitor)
      }
      on("PUT", "/1/environments/([^/]*)/visitors/([^/]+)") ->
        200 to credentials(authorized(request, groups[1]).also { it.user = body })
      on("GET", "/1/environments/([^/]*)/questions") -> {
        val parameters = query.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        val visitor = authorized(request, parameters["vid"])
        200 to (surveys(visitor).find { (it["id"] as Number).toInt().toString() == parameters["surveyid"] }
          ?: throw Failure(404, "no such survey"))
      }
      on("PUT", "/1/visitors/([^/]+)/attributes/([^/]+)") -> {
        authorized(request, groups[0]).attributes[groups[1]] = body!!
        204 to null
      }
      on("POST", "/1/visitors/([^/]+)/events") -> {
        val visitor = authorized(request, groups[0]).also { it.events += body!! }
        200 to triggered(visitor, listOf(body!!))
      }
      on("POST", "/1/visitors/([^/]+)/events/batch") -> {
        val events = (body as Map<*, *>)["events"] as List<*>
        val visitor = authorized(request, groups[0]).also { visitor -> events.forEach { visitor.events += it!! } }
        200 to triggered(visitor, events)
      }
      on("POST", "/2/environments/([^/]*)/visitors/([^/]+)/responses/submit") -> {
        authorized(request, groups[1]).answers += body!!
        204 to null
      }
      on("POST", "/1/visitors/([^/]+)/surveys/([0-9]+)/history") -> {
        authorized(request, groups[0]).history += groups[1].toInt() to body!!
        204 to null
      }
      on("POST", "/1/errors") -> {
        authorized(request, null)
        errors += request.headers["x-ul-error"] to body!!
        204 to null
      }
      else -> throw Failure(404, "no such path")
    }
  }

  private fun environment(name: String) = environments[name] ?: throw Failure(404, "no such environment")

  /** The visitor whose token the Authorization header carries; it must be [visitorId] if given. */
  private fun authorized(request: Request, visitorId: String?): Visitor {
    val token = request.headers["authorization"]?.removePrefix("Bearer ")
    val visitor = visitors.values.find { it.token == token } ?: throw Failure(401, "unauthorized")
    if (visitorId != null && visitor.id != visitorId) throw Failure(403, "forbidden")
    return visitor
  }

  private fun credentials(visitor: Visitor) = mapOf("token" to visitor.token, "userId" to visitor.id)

  @Suppress("UNCHECKED_CAST")
  private fun surveys(visitor: Visitor) = environment(visitor.environment)["surveys"] as List<Map<String, Any?>>

  /** The first survey that one of [events] starts, without its trigger; else an answer with no survey. */
  private fun triggered(visitor: Visitor, events: List<*>): Map<String, Any?> {
    val names = events.map { (it as Map<*, *>)["name"] }
    return surveys(visitor).find { it["event"] in names }?.minus("event") ?: emptyMap()
  }
}
