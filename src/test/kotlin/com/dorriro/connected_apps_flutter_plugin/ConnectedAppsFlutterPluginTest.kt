package com.dorriro.connected_apps_flutter_plugin

import android.Manifest
import android.app.Activity
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Looper
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.SignInConsentActivity
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.HealthDataTypes
import com.google.android.gms.fitness.data.HealthFields
import com.google.android.gms.fitness.data.Session
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.request.SessionInsertRequest
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The Google Fit channel as the app registers it, with an activity attached as the engine does. */
@RunWith(RobolectricTestRunner::class)
class ConnectedAppsFlutterPluginTest {
    private class Reply : MethodChannel.Result {
        var value: Any? = "none"
        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = "error $errorCode: $errorMessage" }
        override fun notImplemented() { value = "notImplemented" }
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val binding = ActivityPluginBinding(activity)
    private val engine = FlutterEngine(activity).also {
        GeneratedPluginRegistrant.registerWith(it)
        it.plugins.attachToActivity(binding)
    }

    private fun call(method: String, args: Any? = null): Any? {
        val reply = Reply()
        engine.dartExecutor.invokeMethod(CHANNEL_GOOGLE_FIT, method, args, reply)
        shadowOf(Looper.getMainLooper()).idle()
        return reply.value
    }

    @Test
    fun connectAndDisconnectAnswerZero() {
        assertEquals(0, call("connect"))
        assertEquals(0, call("disconnect"))
    }
}
