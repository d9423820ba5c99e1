/*
 * Streams real-time heart-rate readings from the watch to a Flutter event channel. onListen
 * collects the manager's heart-rate flow inside a scope held in a field, forwarding each reading's
 * data as JSON or its error as a channel error. onCancel first cancels that scope and then tells
 * the manager to stop the measurement.
 */
package com.example.watch_flutter_plugin.stream_handler

import android.util.Log
import com.example.watch_flutter_plugin.WatchManager
import com.example.watch_flutter_plugin.constants.ERROR_HEART_RATE_REALTIME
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

class HeartRateRealtimeStreamHandler(val watchManager: WatchManager) : EventChannel.StreamHandler {
    private var coroutineScope: CoroutineScope? = null

    override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
        Log.d(this.getTAG(), "onListen() arguments: $arguments")
        coroutineScope = MainScope() + CoroutineName(HeartRateRealtimeStreamHandler::class.java.simpleName)
        coroutineScope?.launchSilent {
            // The flow is nullable; when the manager returns null, the safe call skips collection
            // and Dart receives no events.
            watchManager.startHeartRealtime()?.collect { flowEventEntity ->
                Log.d(this@HeartRateRealtimeStreamHandler.getTAG(), "onListen() collect heart rate realtime: $flowEventEntity")
                // Data takes precedence: an entity carrying both data and an error is sent as
                // success, and one carrying neither is dropped.
                if (flowEventEntity.data != null) {
                    eventSink.success(Gson().toJson(flowEventEntity.data))
                } else if (flowEventEntity.error != null) {
                    eventSink.error(
                        ERROR_HEART_RATE_REALTIME,
                        flowEventEntity.error.localizedMessage,
                        null
                    )
                }
            }
        }
    }

    override fun onCancel(arguments: Any?) {
        coroutineScope?.cancel()
        watchManager.stopHeartRealtime()
    }
}
