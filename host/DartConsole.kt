// The start (README): the host's part only. It starts the app's launcher activity under
// Robolectric and plays the Dart side from standard input, one command a line, printing every
// reply and event as one JSON line on standard output. It holds no app logic.
package host

import android.app.Activity
import android.app.Application
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import devices.DeviceInput
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedReader
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.PrintStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Runs as one JUnit test so every command of a session happens inside one Robolectric environment;
 * native graphics lets screenshot draw real pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DartConsole {
    companion object {
        /**
         * The reader thread queues this when standard input ends; the main loop stops at the line
         * equal to it.
         */
        private const val END = "\u0000end"

        @JvmStatic
        fun main(args: Array<String>) {
            // Standard output carries the JSON lines only: anything else printed goes to stderr.
            System.setOut(System.err)
            // System.out already points at stderr, so JUnit's report stays off standard output.
            // The exit code is 0 only when run ends without a failure.
            val result = JUnitCore().run(DartConsole::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    /** An activity on the back stack; activity is null for one outside the app (shown by Android). */
    private class Screen(
        val controller: ActivityController<out Activity>?,
        val intent: Intent,
        val requester: Activity?,
        val requestCode: Int
    ) {
        /** Android's permission dialog leaves the activity below paused; other activities stop it. */
        val covers = intent.action != "android.content.pm.action.REQUEST_PERMISSIONS"
        val activity: Activity? get() = controller?.get()
        /** The answer of a screen outside the app; cancelled unless the user answers there. */
        var result: Pair<Int, Intent?> = Activity.RESULT_CANCELED to null
    }

    /**
     * This is the real standard output, which System.out no longer reaches; autoflush sends each
     * line out at once.
     */
    private val out = PrintStream(FileOutputStream(FileDescriptor.out), true, "UTF-8")
    /**
     * serializeNulls keeps null values, as in the "success": null of a handled listen.
     */
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val screens = ArrayList<Screen>()
    /**
     * Counts calls still awaiting a result: call counts up, each result counts down, and the end
     * of run waits on it.
     */
    private val pending = AtomicInteger()
    /**
     * Holds one instance per service class name, shared with Phone and with every bind and start.
     */
    private val services = HashMap<String, Service>()
    private lateinit var messenger: BinaryMessenger

    /**
     * Keys keep the order given. If Gson throws on a value, every value is printed as its toString
     * so a line still appears. The lock on out keeps lines from several threads whole.
     */
    private fun print(vararg entries: Pair<String, Any?>) {
        val line = try {
            gson.toJson(linkedMapOf(*entries))
        } catch (e: RuntimeException) {
            gson.toJson(linkedMapOf(*entries.map { it.first to it.second?.toString() }.toTypedArray()))
        }
        synchronized(out) { out.println(line) }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        if (launch == null) {
            print("error" to "the manifest names no launcher activity")
            return
        }
        // The phone is set up first so it is ready before the launcher's onCreate.
        phone(app)
        DeviceInput.shown = java.util.function.Consumer { line -> synchronized(out) { out.println(line) } }
        startActivity(launch, null, -1)
        // The launcher must be a FlutterFragmentActivity, or the cast throws and the test fails;
        // every channel command goes through its executor.
        messenger = (screens.first().activity as FlutterFragmentActivity).flutterEngine.dartExecutor
        val lines = LinkedBlockingQueue<String>()
        // Reading on its own thread keeps the main thread free to turn the looper between lines.
        Thread {
            BufferedReader(InputStreamReader(System.`in`)).lineSequence().forEach { lines.put(it) }
            lines.put(END)
        }.apply { isDaemon = true }.start()
        while (true) {
            // When no line comes within 10 ms, null still reaches settle, so replies and posted
            // work are handled while input is quiet.
            val line = lines.poll(10, TimeUnit.MILLISECONDS)
            if (line == END) break
            try {
                if (line != null && line.isNotBlank() && !line.trimStart().startsWith("#")) command(line.trim())
                settle()
            } catch (e: Throwable) {
                // The line and the exception are printed, and the loop goes on; for example, wait
                // abc gives a NumberFormatException.
                print("command" to line?.trim(), "error" to e.toString())
            }
        }
        // Replies still owed get a little time before the app stops.
        var left = 2000
        // This waits at most 2000 ms in 10 ms steps, then run returns even with replies still
        // owed.
        while (pending.get() > 0 && left > 0) {
            runFor(10)
            left -= 10
        }
    }

    private fun command(line: String) {
        // Splitting into at most three parts keeps JSON with spaces whole: call a/b get {"x": 1}
        // gives channel a/b, method get and {"x": 1}. listen takes everything after the channel as
        // JSON. A bare word gives an empty rest and parts [""].
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        val parts = rest.split(Regex("\\s+"), 3)
        when (word) {
            "call" -> call(parts[0], parts.getOrElse(1) { "" }, argument(parts.getOrNull(2)))
            "listen" -> listen(parts[0], argument(rest.substringAfter(' ', "").trim()))
            "cancel" -> reply(parts[0], "cancel", messenger.cancel(parts[0], null))
            "wait" -> runFor(rest.toLong())
            "click" -> click(rest)
            "back" -> back()
            "screenshot" -> screenshot(rest)
            "device" -> DeviceInput.send(parts[0], parts.getOrElse(1) { "" }, parts.getOrNull(2))
            else -> print("command" to line, "error" to "unknown command")
        }
    }

    private fun call(channel: String, method: String, arguments: Any?) {
        // The call is counted before sending so the final wait covers it. Each outcome counts down
        // once and prints one line keyed channel, method and success, error or notImplemented.
        pending.incrementAndGet()
        messenger.invokeMethod(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) = answer("success" to result)

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                answer("error" to linkedMapOf("code" to errorCode, "message" to errorMessage, "details" to errorDetails))

            override fun notImplemented() = answer("notImplemented" to true)

            private fun answer(value: Pair<String, Any?>) {
                pending.decrementAndGet()
                print("channel" to channel, "method" to method, value)
            }
        })
    }

    private fun listen(channel: String, arguments: Any?) {
        // Each event prints one line under the channel; the listen's own reply follows from the
        // handled flag.
        val handled = messenger.listen(channel, arguments, object : EventChannel.EventSink {
            override fun success(event: Any?) = print("channel" to channel, "event" to event)

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                print("channel" to channel, "error" to linkedMapOf("code" to errorCode, "message" to errorMessage, "details" to errorDetails))

            override fun endOfStream() = print("channel" to channel, "endOfStream" to true)
        })
        reply(channel, "listen", handled)
    }

    /** The engine's answer to a listen or cancel, as Dart's EventChannel gets it. */
    private fun reply(channel: String, method: String, handled: Boolean) =
        print("channel" to channel, "method" to method, if (handled) "success" to null else "notImplemented" to true)

    /** JSON arguments as Flutter's StandardMessageCodec hands them to the plugin. */
    private fun argument(json: String?): Any? = if (json.isNullOrEmpty()) null else value(JsonParser.parseString(json))

    /**
     * A number with a point or exponent becomes a Double. Any other number becomes a Long,
     * narrowed to Int when it fits: 5 gives Int 5, 3000000000 a Long, 1e3 the Double 1000.0.
     * Objects become HashMap and arrays ArrayList.
     */
    private fun value(json: JsonElement): Any? = when {
        json.isJsonNull -> null
        json.isJsonObject -> HashMap<String, Any?>().apply { json.asJsonObject.entrySet().forEach { put(it.key, value(it.value)) } }
        json.isJsonArray -> json.asJsonArray.mapTo(ArrayList()) { value(it) }
        json.asJsonPrimitive.isBoolean -> json.asBoolean
        json.asJsonPrimitive.isString -> json.asString
        json.asString.any { it == '.' || it == 'e' || it == 'E' } -> json.asDouble
        else -> json.asLong.let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it }
    }

    /** Lets the main looper and the clock run for ms, in short steps so other threads' posts get in. */
    private fun runFor(ms: Long) {
        var left = ms
        while (left > 0) {
            // wait 25 runs steps of 10, 10 and 5 ms. Each step sleeps in real time for other
            // threads, then advances the looper clock by the same amount and runs settle. Zero or
            // less does nothing.
            val step = minOf(left, 10)
            Thread.sleep(step)
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
            left -= step
            settle()
        }
    }

    /**
     * The phone: Bluetooth LE is there and on; the app's services run as Android runs them. What the
     * application binds while it starts is bound for real (robolectric.bindRealServices); then the
     * host runs each enabled service of the manifest, so that binding it, with or without
     * BIND_AUTO_CREATE, hands its binder and starting it reaches its onStartCommand.
     */
    private fun phone(app: Application) {
        // These are set before any activity starts, so the app finds Bluetooth LE present and the
        // adapter on from its first screen.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        Phone(app, ::service).register()
        // Each enabled service is created now. The binder from one onBind with an empty intent is
        // handed to every bind of an intent naming that component.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services.orEmpty().filter { it.enabled }.forEach {
            val component = ComponentName(app, it.name)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(component), component, service(it.name).onBind(Intent()))
        }
    }

    /**
     * The service is created and taken through onCreate on first use; an unknown name throws
     * ClassNotFoundException.
     */
    @Suppress("UNCHECKED_CAST")
    private fun service(name: String): Service =
        services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<out Service>).create().get() }

    /** Settles until nothing more is started or finishing: a result may start the next activity. */
    private fun settle() {
        // An activity that finishes with a result, making the one below start another, needs two
        // passes.
        while (settleOnce()) Unit
    }

    /** Runs what is due on the main looper, starts services and launches and closes activities as Android would. */
    private fun settleOnce(): Boolean {
        ShadowLooper.idleMainLooper()
        val instrumentation = shadowOf(RuntimeEnvironment.getApplication())
        // A bind is logged among the started services too: one intent reaches a service once.
        generateSequence { instrumentation.nextStartedService }.toList().distinctBy { System.identityHashCode(it) }.forEach { intent ->
            intent.component?.let { services[it.className] }?.onStartCommand(intent, 0, 1)
            // Each onStartCommand gets flags 0 and startId 1, and only services already in the map
            // get it. Idling lets what it posted run before the next intent.
            ShadowLooper.idleMainLooper()
        }
        // The list is reversed, so the last intent taken opens first and lies lowest.
        val started = generateSequence { instrumentation.nextStartedActivity }.toList().reversed()
        if (started.isNotEmpty()) {
            // These are the top's requests for a result, matched to starts by identity. A start
            // with no match gets -1 and will deliver no result.
            val requested = screens.lastOrNull()?.activity?.let { top ->
                generateSequence { shadowOf(top).nextStartedActivityForResult }.toList().reversed()
            }.orEmpty()
            started.forEach { intent ->
                val code = requested.firstOrNull { it.intent === intent }?.requestCode ?: -1
                // The requester is whatever is on top at that moment, so a second start in one
                // pass names the first new activity.
                startActivity(intent, screens.lastOrNull()?.activity, code)
            }
        }
        val top = screens.lastOrNull() ?: return false
        val finishing = top.activity?.isFinishing == true
        if (finishing) finishTop()
        return started.isNotEmpty() || finishing
    }

    private fun startActivity(intent: Intent, requester: Activity?, requestCode: Int) {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
        val below = screens.lastOrNull()?.controller
        below?.pause()
        // Only the app's own activities are built and set up to resumed. Others, such as the
        // permission dialog, get a Screen with no controller that waits for click or back.
        if (info != null && info.packageName == app.packageName) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(info.name) as Class<out Activity>
            screens.add(Screen(Robolectric.buildActivity(type, intent).setup(), intent, requester, requestCode))
            print("activity" to info.name, "state" to "started")
        } else {
            screens.add(Screen(null, intent, requester, requestCode))
            print("activity" to intent.toUri(0), "state" to "started outside the app")
        }
        if (screens.last().covers) below?.stop()
    }

    private fun finishTop() {
        // The order is: the top is paused and its result read, the one below is restarted if it
        // was stopped, the result is delivered, the one below is resumed, and only then is the top
        // stopped and destroyed.
        val top = screens.removeAt(screens.size - 1)
        val activity = top.activity
        top.controller?.pause()
        // A screen outside the app gives top.result, which stays cancelled unless permissionDialog
        // set it.
        val (resultCode, data) = activity?.let { shadowOf(it).resultCode to shadowOf(it).resultIntent } ?: top.result
        val below = screens.lastOrNull()
        if (top.covers) below?.controller?.restart()
        // The result is delivered only when a request code was given and the requester is the
        // activity now on top.
        if (top.requestCode >= 0 && top.requester != null && top.requester === below?.activity) {
            shadowOf(top.requester).receiveResult(top.intent, resultCode, data)
        }
        below?.controller?.resume()
        top.controller?.stop()?.destroy()
        print("activity" to (activity?.javaClass?.name ?: top.intent.toUri(0)), "state" to "finished", "resultCode" to resultCode)
    }

    private fun back() {
        val top = screens.lastOrNull() ?: throw IllegalStateException("no activity is shown")
        val activity = top.activity
        // A screen outside the app closes at once. An app activity handles back itself, and the
        // settle after the command picks up its finish.
        if (activity == null) finishTop() else @Suppress("DEPRECATION") activity.onBackPressed()
    }

    private fun topActivity(): Activity =
        screens.lastOrNull()?.activity ?: throw IllegalStateException("no activity of the app is shown")

    private fun click(name: String) {
        val top = screens.lastOrNull()
        if (top != null && top.activity == null && top.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
            permissionDialog(top, name)
            return
        }
        val activity = topActivity()
        // A name with no view in the top activity throws IllegalArgumentException.
        val id = activity.resources.getIdentifier(name, "id", activity.packageName)
        val view = activity.findViewById<View>(id) ?: throw IllegalArgumentException("no view with id $name")
        view.performClick()
    }

    /** Android's permission dialog: the user allows or denies what the app asked for. */
    private fun permissionDialog(top: Screen, button: String) {
        val allow = when (button) {
            "permission_allow_button" -> true
            "permission_deny_button" -> false
            else -> throw IllegalArgumentException("the permission dialog has permission_allow_button and permission_deny_button")
        }
        val names = top.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES").orEmpty()
        // Allow grants every requested permission and deny grants none. The result is RESULT_OK
        // either way, with the names and one code each; for example, two denied give [-1, -1].
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*names)
        val results = IntArray(names.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        top.result = Activity.RESULT_OK to Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
        finishTop()
    }

    private fun screenshot(file: String) {
        val view = topActivity().window.decorView
        // The bitmap is at least 1 x 1, since createBitmap throws on a zero size, and a view not
        // yet laid out has one.
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // A relative path resolves against the working directory; the printed path is absolute.
        FileOutputStream(File(file)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        print("screenshot" to File(file).absolutePath)
    }
}
