/*
 * Bridges watch connection-state updates to a Flutter event channel. onListen opens a main-thread
 * coroutine scope that collects the manager's connection-state flow and pushes each state to Dart
 * as a JSON string, and onCancel cancels that scope to end collection. The scope field is the only
 * state shared between the two callbacks.
 */
package com.example.watch_flutter_plugin.stream_handler

import android.util.Log
import com.example.watch_flutter_plugin.WatchManager
import com.example.watch_flutter_plugin.utils.getTAG
import com.example.watch_flutter_plugin.utils.launchSilent
import com.google.gson.Gson
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.plus

class ConnectedDeviceStatusStreamHandler(val watchManager: WatchManager) : EventChannel.StreamHandler {
    private var coroutineScope: CoroutineScope? = null

    override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
        Log.d(this.getTAG(), "onListen() arguments: $arguments")
        // MainScope runs on the main dispatcher, so eventSink is called from the main thread,
        // where Flutter expects channel messages.
        coroutineScope = MainScope() + CoroutineName(ConnectedDeviceStatusStreamHandler::class.java.simpleName)
        coroutineScope?.launchSilent {
            watchManager.observeConnectionState().collect { connectionState ->
                Log.d(this@ConnectedDeviceStatusStreamHandler.getTAG(), "onListen() observeConnectionState: $connectionState")
                eventSink.success(Gson().toJson(connectionState))
            }
        }
    }

    override fun onCancel(arguments: Any?) {
        coroutineScope?.cancel()
    }
}
