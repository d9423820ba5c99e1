/*
 * Bridges sync results from WatchManager to a Flutter event channel. onListen starts the sync flow
 * in a new main-thread scope and sends each emitted item through the sink as a Gson JSON string.
 * onCancel cancels that scope, which stops the collection.
 */
package com.example.watch_flutter_plugin.stream_handler

import android.util.Log
import com.example.watch_flutter_plugin.WatchManager
import com.example.watch_flutter_plugin.utils.TAG
import com.example.watch_flutter_plugin.utils.launchSilent
import com.google.gson.Gson
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.plus

class SyncDataStreamHandler(private val watchManager: WatchManager) : EventChannel.StreamHandler {
    /**
     * Null until the first onListen, replaced on each listen, and cancelled by onCancel.
     */
    private var coroutineScope: CoroutineScope? = null

    override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
        Log.d(TAG, "onListen() arguments: $arguments")

        coroutineScope = MainScope() + CoroutineName(SyncDataStreamHandler::class.java.simpleName)

        coroutineScope?.launchSilent {
            // If startSync returns null, nothing is collected and no event is sent. buffer lets
            // the flow keep emitting while earlier items are still being sent.
            watchManager.startSync()?.buffer()?.collect {
                Log.d(TAG, "onListen() sync data result: $it")
                eventSink.success(Gson().toJson(it))
            }
        }
    }

    override fun onCancel(arguments: Any?) {
        coroutineScope?.cancel()
    }
}
