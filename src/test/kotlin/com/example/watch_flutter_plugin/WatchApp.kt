/*
 * Clears WatchManager's private static INSTANCE by reflection, then starts a new engine, so no
 * manager carries over between tests.
 */
package com.example.watch_flutter_plugin

import io.flutter.embedding.engine.FlutterEngine
import testing.startEngine

/** Starts the app afresh, as each watch test does: WatchManager is a process-wide singleton; a new engine registers every plugin. */
internal fun startWatchApp(): FlutterEngine {
    WatchManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    return startEngine()
}
