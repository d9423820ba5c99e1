/*
 * Tests, under Robolectric with FlutterApp as the application, the rules the watch plugin rests
 * on: which device names count as a watch or band, which features a Watch reports for its name,
 * which adapter WatchManager picks for a name, and what Preferences keeps. The storage tests write
 * through Preferences and also seed the "sp_ble" shared preferences directly under the
 * "NOTIFICATION" key, then read them back through Preferences.
 */
package com.example.watch_flutter_plugin

import android.content.Context
import com.example.watch_flutter_plugin.atria10.Atria10Adapter
import com.example.watch_flutter_plugin.atria20.Atria20Adapter
import com.example.watch_flutter_plugin.atria3b.Atria3bAdapter
import com.example.watch_flutter_plugin.models.Watch
import com.example.watch_flutter_plugin.models.isWatchOrBand
import com.example.watch_flutter_plugin.notifications.NotificationsConfig
import com.example.watch_flutter_plugin.storage.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The rules the watch jobs rest on: watch names, the adapter chosen for a name, what is stored. */
@RunWith(RobolectricTestRunner::class)
@Config(application = FlutterApp::class)
class WatchRulesTest {
    /**
     * A getter, so each use fetches the application of the running test rather than one captured
     * when the class was built.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun namesMatchByCaseInsensitiveSubstring() {
        assertTrue("my atria 2.0 pro".isWatchOrBand())
        // The name only has to contain the pattern, in any case: "hAtRiA-77" still matches.
        assertTrue("hAtRiA-77".isWatchOrBand())
        assertFalse("Speaker".isWatchOrBand())
        // A null name answers false rather than failing.
        assertFalse((null as String?).isWatchOrBand())
        val atria20 = Watch("AA", "Atria 2.0")
        assertEquals(listOf(true, true, true), listOf(atria20.isTemperatureSupported, atria20.isBloodSupported, atria20.isRemSleepSupported))
        // "E86" reports temperature and blood but not REM sleep.
        val atria3b = Watch("AA", "E86")
        assertEquals(listOf(true, true, false), listOf(atria3b.isTemperatureSupported, atria3b.isBloodSupported, atria3b.isRemSleepSupported))
        assertFalse(Watch("AA", "H026").isTemperatureSupported)
    }

    @Test
    fun theAdapterIsChosenByName() {
        // Only part of the name has to match: "h026 x" still gets the Atria10Adapter.
        assertTrue(WatchManager.getWatchAdapter(context, "h026 x") is Atria10Adapter)
        assertTrue(WatchManager.getWatchAdapter(context, "ATRIAPRO") is Atria20Adapter)
        assertTrue(WatchManager.getWatchAdapter(context, "E86") is Atria3bAdapter)
        assertTrue(WatchManager.getWatchAdapter(context, "Band 1.0") is Atria3bAdapter)
        // An unknown name gives null, so callers must handle having no adapter.
        assertNull(WatchManager.getWatchAdapter(context, "Speaker"))
    }

    @Test
    fun preferencesKeepTheWatchAndTheNotificationsConfig() {
        val storage = Preferences(context)
        assertNull(storage.getLastConnectedWatch())
        storage.saveLastConnectedWatch(Watch("C4:11", "E86", rssi = -50))
        // Only the address and name are kept: a watch saved with rssi -50 comes back with 0.
        assertEquals(listOf("C4:11", "E86", 0), storage.getLastConnectedWatch()!!.run { listOf(macAddress, name, rssi) })
        storage.setNotificationsConfig(NotificationsConfig(mapOf(4.toByte() to false)))
        assertEquals(mapOf(4.toByte() to false), storage.getNotificationsConfig()!!.config)
    }

    @Test
    fun theNativeAppListIsReadByteByByteAndKeptUpToAnError() {
        val nativeApp = context.getSharedPreferences("sp_ble", Context.MODE_PRIVATE)
        val storage = Preferences(context)
        // Before anything is stored, the answer is an empty list, not null.
        assertEquals(emptyList<Byte>(), storage.getNotificationsConfigFromNativeApp())
        nativeApp.edit().putString("NOTIFICATION", "[200,5]").commit()
        // Each number is narrowed to a byte, so 200 wraps to -56 (200 - 256).
        assertEquals(listOf<Byte>(-56, 5), storage.getNotificationsConfigFromNativeApp())
        nativeApp.edit().putString("NOTIFICATION", "[7,\"x\",3]").commit()
        // Reading stops at the first entry that is not a number and keeps what came before it,
        // with no error.
        assertEquals(listOf<Byte>(7), storage.getNotificationsConfigFromNativeApp())
    }
}
