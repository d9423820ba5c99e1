// Stand-in for Flutter's v1 PluginRegistry and its listener interfaces (Flutter engine, not served).
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
    boolean hasPlugin(String key);

    Registrar registrarFor(String pluginKey);

    /**
     * Empty here; Flutter's Registrar declares methods such as messenger().
     */
    interface Registrar {
    }

    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
