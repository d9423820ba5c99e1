package co.telrimex.jalbevan_flutter

import ai.jalbevan.passiosdk.passiofood.JalbevanSDK
import android.app.Activity
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The food plugin's channel as the app registers it. */
@RunWith(RobolectricTestRunner::class)
class JalbevanFlutterPluginTest {
    private class Replies : MethodChannel.Result {
        val values = mutableListOf<Any?>()
        override fun success(result: Any?) { values += result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { values += "error $errorCode" }
        override fun notImplemented() { values += "notImplemented" }
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val engine = FlutterEngine(activity).also { GeneratedPluginRegistrant.registerWith(it) }

    @After
    fun shutDown() = JalbevanSDK.instance.shutDownJalbevanSDK()

    @Test
    fun initAnswersTheKeyErrorOfThePlaceholderKeyOnce() {
        val replies = Replies()
        engine.dartExecutor.invokeMethod("jalbevan_flutter", "init", mapOf("autoDownloadFiles" to true), replies)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, replies.values.size)
        val failure = replies.values[0] as Map<*, *>
        assertEquals(5, failure["errorCode"])
        assertEquals(activity.getString(ai.jalbevan.passiosdk.R.string.key_not_valid_message), failure["errorMessage"])
    }
}
