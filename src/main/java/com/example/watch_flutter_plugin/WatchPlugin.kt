/*
 * Connects a Flutter app to a wristband through a single WatchManager. onAttachedToEngine sets up
 * a main-thread coroutine scope, gets the manager from the application context and runs its data
 * migration. It then registers one MethodChannel for request/reply calls and six StreamsChannels
 * whose handlers wrap the same manager for continuous data. Each method call runs inside the scope
 * and goes by name to a handler that calls the manager and replies to Flutter. Structured results
 * travel as JSON strings. Both lateinit fields are set only in onAttachedToEngine, so no call may
 * arrive before it; onDetachedFromEngine cancels the scope.
 */
package com.example.watch_flutter_plugin

import android.content.Intent
import android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS
import com.example.watch_flutter_plugin.atria3b.BandArguments
import com.example.watch_flutter_plugin.atria3b.models.BandLongSiteModel
import com.example.watch_flutter_plugin.constants.ERROR_NO_CONNECTED_DEVICES
import com.example.watch_flutter_plugin.constants.ERROR_PARSE_NOTIFICATIONS_CONFIG
import com.example.watch_flutter_plugin.constants.ERROR_SETTING_LONG_SITE
import com.example.watch_flutter_plugin.constants.ERROR_SPORT_REALTIME
import com.example.watch_flutter_plugin.constants.MethodNames
import com.example.watch_flutter_plugin.models.Units
import com.example.watch_flutter_plugin.models.WatchConnectionData
import com.example.watch_flutter_plugin.notifications.AndroidNotificationListenerService
import com.example.watch_flutter_plugin.notifications.NotificationsConfig
import com.example.watch_flutter_plugin.stream_handler.Atria3bSportStreamHandler
import com.example.watch_flutter_plugin.stream_handler.ConnectToDeviceStateStreamHandler
import com.example.watch_flutter_plugin.stream_handler.ConnectedDeviceStatusStreamHandler
import com.example.watch_flutter_plugin.stream_handler.HeartRateRealtimeStreamHandler
import com.example.watch_flutter_plugin.stream_handler.ScanDevicesStreamHandler
import com.example.watch_flutter_plugin.stream_handler.SyncDataStreamHandler
import com.example.watch_flutter_plugin.utils.launchSilent
import com.example.watch_flutter_plugin.utils.toJson
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.loup.streams_channel.StreamsChannel
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.plus

class WatchPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    companion object {
        /**
         * The Dart side must open its MethodChannel under exactly this string, or none of the
         * calls below reach onMethodCall.
         */
        const val CHANNEL_NAME = "com.dorriro.myhealth/watch_flutter_plugin"
    }

    /**
     * Assigned in onAttachedToEngine. Reading it earlier throws
     * UninitializedPropertyAccessException, and after onDetachedFromEngine it is a cancelled scope
     * that launches nothing.
     */
    private lateinit var coroutineScope: CoroutineScope
    /**
     * Shared by the method-call handlers and every stream handler built below, so state such as
     * the connected device is the same on both paths.
     */
    private lateinit var watchManager: WatchManager

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // MainScope pairs a SupervisorJob with the main dispatcher, so one failed call does not
        // cancel the coroutines of other calls running at the same time.
        coroutineScope = MainScope() + CoroutineName(FlutterPlugin::class.java.simpleName)

        watchManager = WatchManager.getInstance(binding.applicationContext)
        // This runs before any channel handler is registered, so no Flutter call is routed to the
        // plugin until it returns.
        watchManager.migrateDataFromNativeApp()

        val methodChannel = MethodChannel(
            binding.binaryMessenger,
            CHANNEL_NAME
        )
        methodChannel.setMethodCallHandler(this)

        // A StreamsChannel runs the factory for each stream Flutter opens, so every listener gets
        // its own handler, all sharing one watchManager.
        StreamsChannel(binding.binaryMessenger, MethodNames.SCAN_DEVICES).setStreamHandlerFactory {
            ScanDevicesStreamHandler(watchManager)
        }

        StreamsChannel(binding.binaryMessenger, MethodNames.START_HEART_RATE_REALTIME).setStreamHandlerFactory {
            HeartRateRealtimeStreamHandler(watchManager)
        }

        StreamsChannel(binding.binaryMessenger, MethodNames.SYNC_DEVICE).setStreamHandlerFactory {
            SyncDataStreamHandler(watchManager)
        }

        StreamsChannel(binding.binaryMessenger, MethodNames.CONNECTED_DEVICE_STATUS).setStreamHandlerFactory {
            ConnectedDeviceStatusStreamHandler(watchManager)
        }

        StreamsChannel(binding.binaryMessenger, MethodNames.CONNECT_TO_DEVICE_STATE_STREAM).setStreamHandlerFactory {
            ConnectToDeviceStateStreamHandler(watchManager)
        }

        StreamsChannel(binding.binaryMessenger, MethodNames.START_SPORT_REALTIME).setStreamHandlerFactory {
            Atria3bSportStreamHandler(watchManager)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // After this, any coroutine still running for a pending call is cancelled, and that call
        // may never get a reply.
        coroutineScope.cancel()
    }

    override fun onMethodCall(call: MethodCall, flutterResult: MethodChannel.Result) {
        // Several handlers are suspend functions, so every call, suspending or not, is dispatched
        // inside a coroutine on the plugin scope.
        coroutineScope.launchSilent {
            // Each call replies only from its own handler; other method names are not implemented.
            when (call.method) {
                // This route always replies notImplemented.
                MethodNames.CHANGE_DIAL -> callChangeDial(flutterResult)
                MethodNames.IS_CONNECTED -> callIsConnected(flutterResult)
                MethodNames.CONNECT_TO_DEVICE -> callConnectToDevice(call, flutterResult)
                MethodNames.DISCONNECT_DEVICE -> callDisconnectFromDevice(flutterResult)
                MethodNames.GET_CONNECTED_DEVICE -> callGetConnectedDevice(flutterResult)
                MethodNames.FIND_WATCH -> callFindWatch(flutterResult)
                MethodNames.SET_NOTIFICATIONS_CONFIG -> callSetNotificationsConfig(call, flutterResult)
                MethodNames.GET_NOTIFICATIONS_CONFIG -> callGetNotificationsConfig(flutterResult)
                MethodNames.CHECK_ANDROID_NOTIFICATION_LISTENER_ENABLED -> callCheckAndroidNotificationListenerEnabled(
                    flutterResult
                )
                MethodNames.OPEN_ANDROID_NOTIFICATION_LISTENER_PERMISSIONS -> callOpenAndroidNotificationListenerPermissions(
                    flutterResult
                )
                MethodNames.STOP_HEART_RATE_REALTIME -> callStopHeartRateRealtime(flutterResult)
                MethodNames.STOP_SCAN_DEVICES -> callStopScanDevices(flutterResult)
                MethodNames.GET_UNITS -> callGetUnits(flutterResult)
                MethodNames.SET_UNITS -> callSetUnits(call, flutterResult)
                MethodNames.GET_HAND -> callGetHand(flutterResult)
                MethodNames.SET_HAND -> callSetHand(call, flutterResult)
                MethodNames.GET_WRISTBAND_VERSION ->  callGetDeviceVersion(flutterResult)
                MethodNames.SETTING_LONG_SITE -> callSettingLongSite(call, flutterResult)
                MethodNames.SETTING_HEART_MONITOR -> callSettingHeartMonitor(call, flutterResult)
                MethodNames.SETTING_HEART_ALARM -> callSettingHeartAlarm(call, flutterResult)
                MethodNames.GET_DEVICE_INFO -> callGetDeviceInfo(flutterResult)
                MethodNames.STOP_SPORT_REALTIME -> callStopSportRealtime(call, flutterResult)
                else -> flutterResult.notImplemented()
            }
        }
    }

    /**
     * The argument is the sport type as a bare Int. A null from stopSportWorkout is reported to
     * Flutter as false, and an exception becomes ERROR_SPORT_REALTIME with its message.
     */
    private suspend fun callStopSportRealtime(
        call: MethodCall,
        flutterResult: MethodChannel.Result
    ) {
        try {
            val sportType = call.arguments<Int>()
            val result = watchManager.stopSportWorkout(sportType) ?: false
            flutterResult.success(result)
        } catch (e: Exception) {
            e.printStackTrace()
            flutterResult.error(ERROR_SPORT_REALTIME, e.message, null)
        }
    }

    /**
     * A null from getDeviceInfo means no watch is connected and is reported as an error. Otherwise
     * the info is sent as a JSON string.
     */
    private suspend fun callGetDeviceInfo(flutterResult: MethodChannel.Result) {
        val info = watchManager.getDeviceInfo()
        if (info == null) {
            flutterResult.error(ERROR_NO_CONNECTED_DEVICES, "No Connected watch", null)
            return
        }
        flutterResult.success(info.toJson())
    }

    private fun callSettingLongSite(call: MethodCall, flutterResult: MethodChannel.Result) {
        try {
            val longsiteMap = call.arguments<Map<String, Any>>()
            // The argument map is turned into text before parsing. Any failure to parse, or to
            // apply the setting, falls into the catch below and sends its localized message as the
            // error details.
            val model = BandLongSiteModel.fromJson(longsiteMap.toString())
            watchManager.settingLongSite(model)
            flutterResult.success(null)
        } catch (exception: Throwable) {
            flutterResult.error(
                ERROR_SETTING_LONG_SITE,
                "Can't set long site",
                exception.localizedMessage
            )
        }
    }

    private fun callSettingHeartMonitor(call: MethodCall, flutterResult: MethodChannel.Result) {
        try {
            val mode = call.argument<Int>(BandArguments.KEY_MODE)
            val intervalTime = call.argument<Int>(BandArguments.KEY_INTERVAL_TIME)
            // Both keys must be present before the manager is touched. For example, a map holding
            // only the mode key fails here with "Some data is null", and nothing is sent to the
            // watch.
            if (mode == null || intervalTime == null) {
                flutterResult.error(ERROR_SETTING_LONG_SITE, "Some data is null", null)
                return
            }
            watchManager.settingHeartMonitor(mode, intervalTime)
            flutterResult.success(null)
        } catch (exception: Throwable) {
            flutterResult.error(
                ERROR_SETTING_LONG_SITE,
                "Can't set long site",
                exception.localizedMessage
            )
        }
    }

    /**
     * The same pattern applies with three keys: on, high and low heart rate. All three must be
     * non-null before settingHeartAlarm is called, and a thrown error is reported as an error
     * reply.
     */
    private fun callSettingHeartAlarm(call: MethodCall, flutterResult: MethodChannel.Result) {
        try {
            val on = call.argument<Int>(BandArguments.KEY_ON)
            val highHeart = call.argument<Int>(BandArguments.KEY_HIGH_HEART)
            val lowHeart = call.argument<Int>(BandArguments.KEY_LOW_HEART)
            if (
                on == null || highHeart == null ||
                lowHeart == null
            ) {
                flutterResult.error(ERROR_SETTING_LONG_SITE, "Some data is null", null)
                return
            }
            watchManager.settingHeartAlarm(on, highHeart, lowHeart)
            flutterResult.success(null)
        } catch (exception: Throwable) {
            flutterResult.error(
                ERROR_SETTING_LONG_SITE,
                "Can't set long site",
                exception.localizedMessage
            )
        }
    }

    /**
     * A null from getUnits is reported as an error rather than a null success, so Dart can tell
     * "no watch" apart from real units.
     */
    private suspend fun callGetUnits(flutterResult: MethodChannel.Result) {
        val units = watchManager.getUnits()
        if (units == null) {
            flutterResult.error(ERROR_NO_CONNECTED_DEVICES, "No Connected watch", null)
            return
        }
        flutterResult.success(units.toJson())
    }

    private fun callSetUnits(call: MethodCall, flutterResult: MethodChannel.Result) {
        try {
            val unitsMap = call.arguments<Map<String, Any>>()
            // Parsing and applying share one try block. Any exception here is reported under
            // ERROR_PARSE_NOTIFICATIONS_CONFIG, and the raw arguments are echoed in the message.
            val units = Units.fromJson(unitsMap.toString())
            watchManager.setUnits(units)
            flutterResult.success(null)
        } catch (e: Exception) {
            e.printStackTrace()
            flutterResult.error(
                ERROR_PARSE_NOTIFICATIONS_CONFIG,
                "Error parsing arguments: ${call.arguments}", null
            )
        }
    }

    private suspend fun callGetHand(flutterResult: MethodChannel.Result) {
        // A null result means there is no connected watch. A Boolean result is passed through
        // unchanged.
        val isLeftHand = watchManager.getHand()
        if (isLeftHand == null) {
            flutterResult.error(ERROR_NO_CONNECTED_DEVICES, "No Connected watch", null)
            return
        }
        flutterResult.success(isLeftHand)
    }

    /**
     * The argument must be a bare Boolean. This handler has no catch of its own, unlike the other
     * setters.
     */
    private fun callSetHand(call: MethodCall, flutterResult: MethodChannel.Result) {
        val isLeftHand = call.arguments<Boolean>()
        watchManager.setHand(isLeftHand)
        flutterResult.success(null)
    }

    private fun callSetNotificationsConfig(call: MethodCall, flutterResult: MethodChannel.Result) {
        try {
            val notificationsConfigMap = call.arguments<Map<String, Any>>()
            val notificationsConfig = NotificationsConfig.fromJson(notificationsConfigMap.toString())
            watchManager.setNotificationsConfig(notificationsConfig)
            flutterResult.success(null)
        } catch (e: Exception) {
            e.printStackTrace()
            flutterResult.error(
                ERROR_PARSE_NOTIFICATIONS_CONFIG,
                "Error parsing arguments: ${call.arguments}", null
            )
        }
    }

    /**
     * A missing config is sent as a null success, not as an error.
     */
    private fun callGetNotificationsConfig(flutterResult: MethodChannel.Result) {
        val notificationsConfig = watchManager.getNotificationsConfig()
        flutterResult.success(notificationsConfig?.toJson())
    }

    private fun callOpenAndroidNotificationListenerPermissions(flutterResult: MethodChannel.Result) {
        val intent = Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS)
        // NEW_TASK is required when starting an activity from a non-Activity context, such as the
        // application context given to WatchManager.getInstance. Without it, startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The reply comes as soon as the settings screen is launched; it does not say whether the
        // user enabled the listener.
        watchManager.context.startActivity(intent)
        flutterResult.success(null)
    }

    private fun callCheckAndroidNotificationListenerEnabled(flutterResult: MethodChannel.Result) {
        val isEnabled =
            AndroidNotificationListenerService.isNotificationListenerEnabled(watchManager.context)
        flutterResult.success(isEnabled)
    }

    private fun callStopHeartRateRealtime(flutterResult: MethodChannel.Result) {
        watchManager.stopHeartRealtime()
        flutterResult.success(null)
    }

    private fun callStopScanDevices(flutterResult: MethodChannel.Result) {
        watchManager.stopScan()
        flutterResult.success(null)
    }

    private fun callChangeDial(flutterResult: MethodChannel.Result) {
        flutterResult.notImplemented()
    }

    private fun callIsConnected(flutterResult: MethodChannel.Result) {
        val isConnected = watchManager.isConnectedWristband()
        flutterResult.success(isConnected)
    }

    private fun callFindWatch(flutterResult: MethodChannel.Result) {
        watchManager.findWatch()
        flutterResult.success(null)
    }

    private fun callOnBlePause(flutterResult: MethodChannel.Result) {
        flutterResult.success(null)
    }

    private fun callOnBleStart(flutterResult: MethodChannel.Result) {
        flutterResult.success(null)
    }

    /**
     * The version is passed to Flutter as-is, including null when the manager returns none.
     */
    private fun callGetDeviceVersion(flutterResult: MethodChannel.Result) {
        val wristbandVersion = watchManager.getWristbandVersion()
        flutterResult.success(wristbandVersion)
    }

    private suspend fun callConnectToDevice(call: MethodCall, flutterResult: MethodChannel.Result) {
        val gson = Gson()
        // The decoded arguments are written out as JSON and read back into WatchConnectionData.
        // Map keys must match that class's field names, and fields with no matching key keep their
        // defaults.
        val deviceJson = gson.toJson(call.arguments, object : TypeToken<HashMap<*, *>>() {}.type)
        val connectionData = gson.fromJson(deviceJson, WatchConnectionData::class.java)
        val connectedDeviceState = watchManager.connectWristband(connectionData)
        // The connection state is sent as a JSON string, not as a map.
        flutterResult.success(gson.toJson(connectedDeviceState))
    }

    private suspend fun callDisconnectFromDevice(flutterResult: MethodChannel.Result) {
        watchManager.disconnectWristband()
        // True is sent after disconnectWristband returns, whatever the prior connection state was.
        flutterResult.success(true)
    }

    private fun callGetConnectedDevice(flutterResult: MethodChannel.Result) {
        val connectedDevice = watchManager.getConnectedDevice()
        // Gson turns a null device into the text "null", so the check below sends a real null to
        // Flutter instead of that string.
        val resultDeviceJson = Gson().toJson(connectedDevice)
        flutterResult.success(if (connectedDevice != null) resultDeviceJson else null)
    }
}
