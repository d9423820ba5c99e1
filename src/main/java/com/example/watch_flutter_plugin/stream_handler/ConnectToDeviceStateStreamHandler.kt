/*
 * Connects to a watch and streams its connection state to Flutter over one event channel. On
 * listen, it creates a main-thread scope and launches two coroutines in it. One forwards every
 * connection-state value from the manager to the sink as Gson JSON. The other turns the channel
 * arguments into WatchConnectionData and asks the manager to connect. onCancel cancels the scope,
 * which stops both the observing and any connect still running.
 */
package com.example.watch_flutter_plugin.stream_handler

import android.util.Log
import com.example.watch_flutter_plugin.WatchManager
import com.example.watch_flutter_plugin.models.WatchConnectionData
import com.example.watch_flutter_plugin.utils.TAG
import com.example.watch_flutter_plugin.utils.launchSilent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.plus

class ConnectToDeviceStateStreamHandler(
    private val watchManager: WatchManager,
) : EventChannel.StreamHandler {

    private var coroutineScope: CoroutineScope? = null

    override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
        Log.d(TAG, "onListen() arguments: $arguments")
        coroutineScope = MainScope() + CoroutineName(ConnectToDeviceStateStreamHandler::class.java.simpleName)
        // The observer is launched before the connect request, so it is queued to start collecting
        // first and can report the states the connection passes through.
        observeDeviceConnectionState(eventSink)
        connectDevice(arguments)
    }

    private fun observeDeviceConnectionState(eventSink: EventChannel.EventSink) {
        coroutineScope?.launchSilent {
            watchManager.observeConnectionState().collect {
                Log.d(TAG, "onListen() observeConnectionState: $it")
                val json = Gson().toJson(it)
                eventSink.success(json)
            }
        }
    }

    private fun connectDevice(arguments: Any?) {
        coroutineScope?.launchSilent {
            val gson = Gson()
            // The map type tells Gson to write the arguments as a JSON object, whose fields are
            // then matched to WatchConnectionData by name.
            val gsonType = object : TypeToken<HashMap<*, *>>() {}.type
            // Round-trip the channel arguments through JSON to build the connection data
            val connectionData = gson.fromJson(gson.toJson(arguments, gsonType), WatchConnectionData::class.java)

            watchManager.connectWristband(connectionData, false)
        }
    }

    override fun onCancel(arguments: Any?) {
        // Cancelling stops the state stream and also any connect coroutine still running.
        coroutineScope?.cancel()
    }
}
