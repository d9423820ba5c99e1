/*
 * Checks that the registrant claims its key in a PluginRegistry exactly once. KeyRegistry counts a
 * key as registered once registrarFor has been asked for it and records every request, so its list
 * shows how often, and under which key, registerWith claimed a registrar.
 */
package io.flutter.plugins

import io.flutter.plugin.common.PluginRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FirebaseCloudMessagingPluginRegistrantTest {
    private class KeyRegistry : PluginRegistry {
        val claimed = mutableListOf<String>()
        override fun hasPlugin(key: String) = key in claimed
        override fun registrarFor(pluginKey: String): PluginRegistry.Registrar {
            // Every request is recorded, so a repeated claim would show as a duplicate entry.
            claimed += pluginKey
            return object : PluginRegistry.Registrar {}
        }
    }

    @Test
    fun claimsItsKeyOnce() {
        val registry = KeyRegistry()
        assertFalse(FirebaseCloudMessagingPluginRegistrant.alreadyRegisteredWith(registry))
        FirebaseCloudMessagingPluginRegistrant.registerWith(registry)
        assertTrue(FirebaseCloudMessagingPluginRegistrant.alreadyRegisteredWith(registry))
        // The key is the registrant's own class name, claimed once.
        assertEquals(listOf(FirebaseCloudMessagingPluginRegistrant::class.java.name), registry.claimed)
    }
}
