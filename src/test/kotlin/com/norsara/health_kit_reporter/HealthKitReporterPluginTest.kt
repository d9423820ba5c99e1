/*
 * Drives the health_kit_reporter method channel as Dart would, on a new engine with every plugin
 * registered, and checks its answer to getPlatformVersion and to an unknown method.
 */
package com.norsara.health_kit_reporter

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.invokeMethod
import testing.startEngine

@RunWith(RobolectricTestRunner::class)
class HealthKitReporterPluginTest {
    /**
     * Each call starts its own engine; the answer is the last value the Reply got, or "none" if
     * the plugin never answered.
     */
    private fun call(method: String): Any? = startEngine().invokeMethod("health_kit_reporter", method).value

    @Test
    fun getPlatformVersionAnswersTheRelease() {
        assertEquals("Android ${Build.VERSION.RELEASE}", call("getPlatformVersion"))
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        assertEquals("notImplemented", call("getBatteryLevel"))
    }
}
