/*
 * Marks a Flutter PluginRegistry with this class's name as key, so that repeat registration
 * against the same registry is detected.
 */
package io.flutter.plugins

import io.flutter.plugin.common.PluginRegistry

class FirebaseCloudMessagingPluginRegistrant {
    companion object {
        fun registerWith(registry: PluginRegistry) {
            if (alreadyRegisteredWith(registry)) {
                return
            }
        }

        fun alreadyRegisteredWith(registry: PluginRegistry): Boolean {
            val key = FirebaseCloudMessagingPluginRegistrant::class.java.name
            if (registry.hasPlugin(key)) {
                return true
            }
            // Requesting a registrar records the key, so a later call on this registry returns
            // true.
            registry.registrarFor(key)
            return false
        }
    }
}
