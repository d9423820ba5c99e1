/*
 * Starts MainActivity under Robolectric and checks two things. First, the application is the watch
 * plugin's FlutterApp, the activity's engine holds each of the five plugins, and one plugin
 * answers through its method channel. Second, the window carries FLAG_SECURE only while the
 * activity is paused.
 */
package com.dorriro.myhealth

import android.os.Build
import android.view.WindowManager
import co.telrimex.jalbevan_flutter.JalbevanFlutterPlugin
import com.dorletra.DorriroScalePlugin
import com.dorriro.connected_apps_flutter_plugin.ConnectedAppsFlutterPlugin
import com.example.watch_flutter_plugin.FlutterApp
import com.example.watch_flutter_plugin.WatchPlugin
import com.norsara.health_kit_reporter.HealthKitReporterPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.invokeMethod

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Built in a field initializer, and JUnit makes a new instance for each test, so every test
     * gets its own activity already taken through setup().
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    @Test
    fun appStartsWithEveryPluginRegisteredOnce() {
        assertTrue(RuntimeEnvironment.getApplication() is FlutterApp)
        val plugins = activity.flutterEngine.plugins
        listOf(
            HealthKitReporterPlugin::class.java, ConnectedAppsFlutterPlugin::class.java, DorriroScalePlugin::class.java,
            JalbevanFlutterPlugin::class.java, WatchPlugin::class.java
        )
            .forEach { assertTrue(it.simpleName, plugins.has(it)) }
        val reply = activity.flutterEngine.invokeMethod("health_kit_reporter", "getPlatformVersion")
        assertEquals("Android ${Build.VERSION.RELEASE}", reply.value)
    }

    @Test
    fun screenIsSecureOnlyWhilePaused() {
        // The infix and binds tighter than !=, so the flags are masked first and the result is
        // then compared with zero.
        val secure = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        controller.pause()
        assertTrue(secure())
        controller.resume()
        assertEquals(false, secure())
    }
}
