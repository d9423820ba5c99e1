/*
 * Streams live sport workout data to Flutter over an event channel. On listen, it starts the
 * workout for the sport type given as the channel argument. It sends each successful reading to
 * the sink as Gson JSON and each failure as a channel error. Cancelling the stream cancels the
 * scope that owns the collection.
 */
package com.example.watch_flutter_plugin.stream_handler

import android.util.Log
import com.example.watch_flutter_plugin.WatchManager
import com.example.watch_flutter_plugin.constants.ERROR_SPORT_REALTIME
import com.example.watch_flutter_plugin.utils.TAG
import com.example.watch_flutter_plugin.utils.launchSilent
import com.google.gson.Gson
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.plus

class Atria3bSportStreamHandler(
    private val watchManager: WatchManager,
) : EventChannel.StreamHandler {

    private var coroutineScope: CoroutineScope? = null

    override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
        Log.d(TAG, "onListen() arguments: $arguments")
        // Each listen gets a new main-thread scope, and onCancel cancels it.
        coroutineScope = MainScope() + CoroutineName(Atria3bSportStreamHandler::class.java.simpleName)

        coroutineScope?.launchSilent {
            // A missing or non-Int argument ends the coroutine without sending any event.
            val sportType = arguments as? Int ?: return@launchSilent

            // A null flow from the manager means nothing is collected and no event is sent.
            watchManager.startSportWorkout(sportType)?.collect {
                Log.d(TAG, "onListen() collect sport data realtime: $it")
                val data = it.getOrElse { ex ->
                    eventSink.error(ERROR_SPORT_REALTIME, ex.localizedMessage, null)
                    // Returning here skips only this item, so collection continues after an error.
                    return@collect
                }

                val json = Gson().toJson(data)
                eventSink.success(json)
            }
        }
    }

    override fun onCancel(arguments: Any?) {
        coroutineScope?.cancel()
    }
}
