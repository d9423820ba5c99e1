/*
 * Hosts the Flutter UI: it registers the generated plugins and adds WatchPlugin only when the
 * registry does not already hold it, so the plugin is present once.
 */
package com.dorriro.myhealth

import android.util.Log
import android.view.WindowManager
import com.example.watch_flutter_plugin.WatchPlugin
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterFragmentActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        val hasWatchPlugin = flutterEngine.plugins.has(WatchPlugin::class.java)
        Log.i("MainActivity", "configureFlutterEngine PluginRegistry has WatchPlugin: $hasWatchPlugin")
        if (!hasWatchPlugin) {
            flutterEngine.plugins.add(WatchPlugin())
        }
    }

    /**
     * FLAG_SECURE is set while the app is paused, which hides its content from screenshots and the
     * recent apps preview, and onResume clears it again.
     */
    override fun onPause() {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        super.onPause()
    }

    override fun onResume() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        super.onResume()
    }
}
