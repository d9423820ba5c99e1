/*
 * Adds each of the app's five Flutter plugins, as a new instance, to the engine it is given.
 */
package io.flutter.plugins

import com.dorriro.connected_apps_flutter_plugin.ConnectedAppsFlutterPlugin
import com.dorletra.DorriroScalePlugin
import co.telrimex.jalbevan_flutter.JalbevanFlutterPlugin
import com.example.watch_flutter_plugin.WatchPlugin
import com.norsara.health_kit_reporter.HealthKitReporterPlugin
import io.flutter.embedding.engine.FlutterEngine

/**
 * The app's plugin list, as Flutter's tool writes it: every FlutterPlugin of the app is added to
 * the engine here.
 */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        // Each call creates new plugin objects, so two engines never share a plugin instance;
        // plugins are added in this order.
        flutterEngine.plugins.add(HealthKitReporterPlugin())
        flutterEngine.plugins.add(ConnectedAppsFlutterPlugin())
        flutterEngine.plugins.add(DorriroScalePlugin())
        flutterEngine.plugins.add(JalbevanFlutterPlugin())
        flutterEngine.plugins.add(WatchPlugin())
    }
}
