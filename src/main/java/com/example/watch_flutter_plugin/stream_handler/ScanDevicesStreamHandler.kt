/*
 * Relays watch device scan results to a Flutter event channel. onListen collects the manager's
 * scan flow in a main-thread scope kept in a field, sending each found device to Dart as JSON or
 * each failure as a channel error with ERROR_SCAN_DEVICES. onCancel cancels the scope and then
 * stops the scan on the manager.
 */
package com.example.watch_flutter_plugin.stream_handler

import android.util.Log
import com.example.watch_flutter_plugin.WatchManager
import com.example.watch_flutter_plugin.constants.ERROR_SCAN_DEVICES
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

class ScanDevicesStreamHandler(val watchManager: WatchManager) : EventChannel.StreamHandler {
    private var coroutineScope: CoroutineScope? = null

    override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
        Log.d(this.getTAG(), "onListen() arguments: $arguments")
        coroutineScope = MainScope() + CoroutineName(ScanDevicesStreamHandler::class.java.simpleName)
        coroutineScope?.launchSilent {
            watchManager.startScan().collect { responseData ->
                Log.d(this@ScanDevicesStreamHandler.getTAG(), "onListen() collect device: $responseData")
                // A response with a device is sent as success even if it also carries an error;
                // one with neither is skipped without an event.
                if (responseData.device != null) {
                    eventSink.success(Gson().toJson(responseData.device))
                } else if (responseData.error != null) {
                    eventSink.error(ERROR_SCAN_DEVICES, responseData.error.localizedMessage, null)
                }
            }
        }
    }

    override fun onCancel(arguments: Any?) {
        coroutineScope?.cancel()
        watchManager.stopScan()
    }
}
