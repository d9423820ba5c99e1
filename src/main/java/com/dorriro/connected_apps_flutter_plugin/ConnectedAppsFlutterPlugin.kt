/*
 * Connects a Flutter method channel to a GoogleFitFacade built around the current Android
 * activity. The engine attach creates the channel. Each activity attach builds a new facade, makes
 * it the call handler and registers it for activity and permission results. Config-change detaches
 * only unregister those listeners, and reattaching repeats the full attach. The channel, facade
 * and binding live in the companion, so every plugin instance shares them.
 */
package com.dorriro.connected_apps_flutter_plugin

import com.dorriro.connected_apps_flutter_plugin.google_fit.GoogleFitFacade
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel

const val CHANNEL_GOOGLE_FIT = "dorriro_connected_apps_flutter_plugin_google_fit"

class ConnectedAppsFlutterPlugin : FlutterPlugin, ActivityAware {

  companion object {
    private const val TAG = "ConnectedAppsPlugin"
    private var googleFitFacade: GoogleFitFacade? = null
    /**
     * lateinit, so an activity attach that runs before onAttachedToEngine throws on this access.
     */
    private lateinit var channelGoogleFit: MethodChannel
    private var activityPluginBinding: ActivityPluginBinding? = null
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
    channelGoogleFit = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_GOOGLE_FIT)
  }

  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    channelGoogleFit.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activityPluginBinding = binding
    googleFitFacade = GoogleFitFacade(binding.activity).also {
      channelGoogleFit.setMethodCallHandler(it)
    }.also {
      binding.addActivityResultListener(it)
      binding.addRequestPermissionsResultListener(it)
    }
  }

  override fun onDetachedFromActivityForConfigChanges() {
    googleFitFacade?.also {
      activityPluginBinding?.removeActivityResultListener(it)
      activityPluginBinding?.removeRequestPermissionsResultListener(it)
    }.also {
      activityPluginBinding = null
    }
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivity() {
    onDetachedFromActivityForConfigChanges()
    // The facade holds the finished activity: the channel and the companion let it go.
    channelGoogleFit.setMethodCallHandler(null)
    googleFitFacade = null
  }

}
