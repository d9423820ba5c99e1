// Test helpers: the Dart side of the plugins' channels, played on the engine stand-in, and the main looper.
package testing

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Records each answer to a method call: the value, "error <code>" (": <message>" too [withMessage]) or "notImplemented". */
class Reply(private val withMessage: Boolean = false) : MethodChannel.Result {
    /**
     * Every answer in order, including the nulls from success(null).
     */
    val values = mutableListOf<Any?>()

    /** The last answer, "none" before the first. */
    val value: Any? get() = if (values.isEmpty()) "none" else values.last()

    override fun success(result: Any?) { values += result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        // Without withMessage the message is dropped, so tests compare only the code.
        values += if (withMessage) "error $errorCode: $errorMessage" else "error $errorCode"
    }
    override fun notImplemented() { values += "notImplemented" }
}

/** Collects a stream's events read as JSON objects, each also handed to [onEvent]; errors and the end are left out. */
class JsonSink(private val onEvent: (JSONObject) -> Unit = {}) : EventChannel.EventSink {
    val events = mutableListOf<JSONObject>()
    // Each event must be a JSON string, or the cast fails; onEvent sees the object before it is
    // added to events.
    override fun success(event: Any?) { events += JSONObject(event as String).also(onEvent) }
    // Errors are ignored, so a stream that only fails leaves events empty.
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
    override fun endOfStream() {}
}

/** A new engine with every plugin added, as the app registers them. */
fun startEngine(): FlutterEngine = FlutterEngine(RuntimeEnvironment.getApplication()).also { GeneratedPluginRegistrant.registerWith(it) }

/** Plays Dart calling [method] on [channel]; the answer goes to [reply]. */
fun FlutterEngine.invokeMethod(channel: String, method: String, arguments: Any? = null, reply: Reply = Reply()): Reply =
    reply.also { dartExecutor.invokeMethod(channel, method, arguments, it) }

/** Runs the main looper until [until] holds, for [millis] (three seconds) at the most. */
fun idle(millis: Long = 3000, until: () -> Boolean = { true }) {
    // The deadline is taken once, before the first pass.
    val end = System.currentTimeMillis() + millis
    // A do-while, so the looper is idled and the condition checked at least once even when millis
    // is 0.
    do {
        shadowOf(Looper.getMainLooper()).idle()
        if (until()) return
        // The pause gives other threads time to post work to the main looper before the next pass.
        Thread.sleep(10)
    } while (System.currentTimeMillis() < end)
}

/** Lets the main looper and its clock run for [millis], 100 ms at a time. */
fun idleFor(millis: Long = 1000) {
    // idleFor also moves the looper's clock, so delayed messages due in that time run; a remainder
    // under 100 ms is dropped, so 250 runs two steps, 200 ms.
    repeat((millis / 100).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
}
