@file:JvmName("ConnectedAppsFlutterPluginKt")

package com.dorriro.connected_apps_flutter_plugin

/**
 * The Dart side must open its MethodChannel with exactly this name, or calls never reach the
 * facade.
 */
const val CHANNEL_GOOGLE_FIT = "dorriro_connected_apps_flutter_plugin_google_fit"
