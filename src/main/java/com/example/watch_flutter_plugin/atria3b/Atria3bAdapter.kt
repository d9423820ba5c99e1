/*
 * Connects the plugin's watch interface to the YCBTClient SDK for Atria3b watches and bands,
 * turning the SDK's callbacks into suspend results and flows. connectWristband checks the SDK's
 * connect state and calls connectToAtria3b. Each connection state is sent to a caller-supplied
 * shared flow, which waitWatchConnection also reads to wait, with a timeout, for a later connected
 * state. After a successful connect, onWatchConnected sends the user profile and registers the
 * device event listener. startSportWorkout keeps its callbackFlow channel in sportRealtimeChannel,
 * so stopSportWorkout, a new workout or close can end it; syncing goes to dataSyncHandler, and the
 * SDK results of setting calls are only logged.
 */
package com.example.watch_flutter_plugin.atria3b

import android.content.Context
import android.util.Log
import com.example.watch_flutter_plugin.atria3b.models.Atria3bSportRealtimeData
import com.example.watch_flutter_plugin.atria3b.models.BandLongSiteModel
import com.example.watch_flutter_plugin.base.BaseWatchAdapter
import com.example.watch_flutter_plugin.constants.MAX_WATCH_CONNECTION_TIMEOUT
import com.example.watch_flutter_plugin.models.DeviceInfo
import com.example.watch_flutter_plugin.models.HeartRateRealtimeResult
import com.example.watch_flutter_plugin.models.SportData
import com.example.watch_flutter_plugin.models.SyncData
import com.example.watch_flutter_plugin.models.Units
import com.example.watch_flutter_plugin.models.Watch
import com.example.watch_flutter_plugin.models.WatchConnectionData
import com.example.watch_flutter_plugin.models.WatchConnectionState
import com.example.watch_flutter_plugin.models.WatchConnectionState.Companion.STATE_CONNECTED
import com.example.watch_flutter_plugin.models.WatchConnectionState.Companion.STATE_CONNECTING
import com.example.watch_flutter_plugin.models.WatchConnectionState.Companion.STATE_DISCONNECTED
import com.example.watch_flutter_plugin.models.isAtria3bWatch
import com.example.watch_flutter_plugin.models.isBand
import com.example.watch_flutter_plugin.notifications.NotificationsConfig
import com.example.watch_flutter_plugin.utils.TAG
import com.yucheng.ycbtsdk.Response.BleConnectResponse
import com.yucheng.ycbtsdk.Response.BleDataResponse
import com.yucheng.ycbtsdk.Response.BleDeviceToAppDataResponse
import com.yucheng.ycbtsdk.Response.BleRealDataResponse
import com.yucheng.ycbtsdk.YCBTClient
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow

class Atria3bAdapter(
    private val context: Context,
) : BaseWatchAdapter {
    /**
     * Single sync handler for the adapter's lifetime; startSync, stopSync and close all go through
     * this one instance.
     */
    private val dataSyncHandler = Atria3bDataSyncHandler()
    /**
     * Set by connectWristband and cleared by close; the SDK connect callback emits into whatever
     * flow is stored here when it fires, so after close those emissions go nowhere.
     */
    private var connectionStateFlow: MutableSharedFlow<WatchConnectionState>? =
        null
    /**
     * Recorded only by onWatchConnected and never cleared; getConnectedWatch exposes it only while
     * the SDK reports a connected state.
     */
    private var lastConnectedWatch: Watch? = null
    /**
     * Holds the channel of the one workout flow that is open; each start, each stop and close
     * first closes and clears it.
     */
    private var sportRealtimeChannel: SendChannel<in Result<Atria3bSportRealtimeData>>? =
        null

    /**
     * Asks the SDK directly instead of keeping a flag, so the answer follows the live link; only
     * states 6 and 10 count as connected, and any other value gives false.
     */
    override fun isConnectedWristband(): Boolean {
        val connectState = YCBTClient.connectState()
        Log.i(
            TAG,
            "isConnectedWristband connectState: ${connectState.connectionStateToString()}",
        )
        return connectState == 6 || connectState == 10
    }

    /**
     * After disconnectWatch, lastConnectedWatch is still set, but this returns null because the
     * SDK state check fails.
     */
    override fun getConnectedWatch(): Watch? = if (isConnectedWristband()) lastConnectedWatch else null

    override suspend fun connectWristband(
        data: WatchConnectionData,
        stateEmitter: MutableSharedFlow<WatchConnectionState>,
        waitForSuccessConnection: Boolean,
    ): WatchConnectionState {
        // Stored before any SDK call so the connect callback and waitWatchConnection use the
        // emitter of this call.
        connectionStateFlow = stateEmitter
        Log.i(TAG, "connectWristband data: $data")

        // Check if already connected
        if (isConnectedWristband()) {
            Log.i(TAG, "connectWristband, watch already connected: ${getConnectedWatch()}")
            // Returns at once without calling the SDK, and also emits the result so flow listeners
            // see the same state as the caller.
            return WatchConnectionState(STATE_CONNECTED, getConnectedWatch()).also {
                connectionStateFlow?.tryEmit(it)
            }
        }

        // If not connected, try to connect
        val watch =
            Watch(
                data.deviceMac,
                data.deviceName,
                data.rssi,
            )

        // Connecting is emitted before the SDK call, so listeners see it even when the attempt
        // later fails or times out.
        var state = WatchConnectionState(STATE_CONNECTING, watch)
        connectionStateFlow?.tryEmit(state)

        // Initiate connection unless the SDK reports state 5
        if (YCBTClient.connectState() != 5) {
            // Suspends until the first connect callback; the user profile and event listener are
            // set up only when that callback reported code 0. When the SDK reports state 5, state
            // stays at connecting.
            state = connectToAtria3b(watch)

            if (state.isConnected) {
                onWatchConnected(
                    data = data,
                    watch = watch,
                )
            }
        }

        // Without a connection yet, the result comes from the shared flow: the call waits for a
        // later connected state or the timeout.
        return if (waitForSuccessConnection && !state.isConnected) {
            // Example: waitForSuccessConnection is true and the callback gives a non-zero code, so
            // the call waits up to MAX_WATCH_CONNECTION_TIMEOUT; if the callback fires again with
            // code 0, that emission ends the wait with a connected state.
            waitWatchConnection(data)
        } else {
            state
        }
    }

    /**
     * Wraps connectBle in a cancellable coroutine; the result is the state built from the first
     * callback, and every callback is also emitted to connectionStateFlow.
     */
    internal suspend fun connectToAtria3b(watch: Watch): WatchConnectionState =
        suspendCancellableCoroutine { continuation ->
            YCBTClient.connectBle(
                watch.macAddress,
                object : BleConnectResponse {
                    override fun onConnectResponse(code: Int) {
                        val connectState = YCBTClient.connectState()
                        Log.i(
                            this@Atria3bAdapter.TAG,
                            "connectBle callback code: ${code.codeToString()}, connectState: ${connectState.connectionStateToString()}",
                        )
                        // Code 0 means connected; any other code leaves the state at the
                        // constructor's default, with the watch attached.
                        val state =
                            if (code == 0) {
                                WatchConnectionState(STATE_CONNECTED, watch)
                            } else {
                                WatchConnectionState(watch = watch)
                            }

                        // The continuation can be resumed only once, so a repeated callback, or
                        // one after cancellation, skips resume but still reaches the flow below.
                        if (continuation.isActive) {
                            continuation.resume(state)
                        }
                        connectionStateFlow?.tryEmit(state)
                    }
                },
            )
        }

    private fun onWatchConnected(
        data: WatchConnectionData,
        watch: Watch,
    ) {
        lastConnectedWatch = watch
        // The profile write is not awaited: its result is only logged, and event monitoring is
        // registered right after the call is issued.
        YCBTClient.settingUserInfo(
            data.height.toInt(),
            data.weight.toInt(),
            if (!data.gender) GENDER_FEMALE else GENDER_MALE,
            data.age,
            object : BleDataResponse {
                override fun onDataResponse(
                    code: Int,
                    ratio: Float,
                    dataMap: HashMap<Any, Any>?,
                ) {
                    Log.i(
                        this@Atria3bAdapter.TAG,
                        "settingUserInfo result code: ${code.codeToString()}, ratio: $ratio, resultMap: $dataMap",
                    )
                }
            },
        )
        // Registered on each successful connect through connectWristband.
        monitorWatchEvents()
    }

    /**
     * The shared flow does not complete, so firstOrNull suspends until a connected state arrives,
     * and the timeout bounds it. Which earlier emissions it can see depends on the emitter's
     * replay cache. With no stored flow or on timeout, the result is disconnected for the
     * requested device.
     */
    internal suspend fun waitWatchConnection(data: WatchConnectionData): WatchConnectionState {
        val state =
            withTimeoutOrNull(MAX_WATCH_CONNECTION_TIMEOUT) {
                connectionStateFlow?.firstOrNull { it.isConnected }
            }
                ?: WatchConnectionState(
                    STATE_DISCONNECTED,
                    Watch(
                        data.deviceMac,
                        data.deviceName,
                        data.rssi,
                    ),
                )
        Log.i(TAG, "waitWatchConnection state: $state")
        return state
    }

    override suspend fun disconnectWristband() {
        disconnectWatch()
    }

    /**
     * Only asks the SDK to drop the link; no adapter state is cleared, and getConnectedWatch
     * relies on the SDK state afterwards.
     */
    private fun disconnectWatch() {
        YCBTClient.disconnectBle()
    }

    /**
     * Listens for data the watch pushes on its own; only callbacks with code 0 and a non-null map
     * are looked at, and only data type 788 is handled.
     */
    private fun monitorWatchEvents() {
        YCBTClient.deviceToApp(
            object : BleDeviceToAppDataResponse {
                override fun onDataResponse(
                    code: Int,
                    dataMap: HashMap<Any, Any>?,
                ) {
                    Log.i(
                        this@Atria3bAdapter.TAG,
                        "monitorWatchEvents code: ${code.codeToString()}, dataMap: $dataMap",
                    )

                    if (code == 0 && dataMap != null) {
                        val dataType = dataMap[Atria3bDataKeys.KEY_DATA_TYPE] as Int
                        // The safe cast gives null when the value is missing or not an Int.
                        val data = dataMap[Atria3bDataKeys.KEY_DATA] as? Int

                        when (dataType) {
                            788 -> {
                                // ECG and PPG measurement states reported by the watch, not used yet
                                val EcgStatus: Int = dataMap[Atria3bDataKeys.KEY_ECG_STATUS] as Int
                                val PPGStatus: Int = dataMap[Atria3bDataKeys.KEY_PPG_STATUS] as Int
                            }
                            else -> { }
                        }
                    }
                }
            },
        )
    }

    /**
     * Returns an empty flow that completes at once without emitting, so collectors get no heart
     * rate values from this adapter.
     */
    override fun startHeartRealtime(): Flow<HeartRateRealtimeResult> =
        flow { }

    /**
     * The flow, or null, comes straight from the sync handler; this adapter adds only a log line.
     */
    override fun startSync(): Flow<SyncData>? {
        Log.i(TAG, "startSync dataSyncHandler: $dataSyncHandler")
        return dataSyncHandler.startSync()
    }

    override fun stopSync() {
        dataSyncHandler.stopSync()
    }

    override fun stopHeartRealtime() {}

    /**
     * Order: stop sync and heart rate, drop the link, end any open workout flow, then clear the
     * emitter so later SDK callbacks have nowhere to emit.
     */
    override fun close() {
        stopSync()
        stopHeartRealtime()
        disconnectWatch()
        sportRealtimeChannel?.close()
        sportRealtimeChannel = null
        connectionStateFlow = null
    }

    /**
     * The version that getDeviceInformation last read from the watch; null before that.
     */
    override fun getWristbandVersion(): String? = deviceVersion

    /**
     * Written only inside the getDeviceInformation callback, which stores an empty string when the
     * map holds no string version.
     */
    private var deviceVersion: String? = null

    /**
     * When the SDK reports no connection, the result is null at once without calling the SDK.
     * Otherwise the SDK callback supplies the result: a DeviceInfo for code 0 with a map, null for
     * anything else.
     */
    override suspend fun getDeviceInformation(): DeviceInfo? =
        suspendCancellableCoroutine { continuation ->
            if (!isConnectedWristband()) {
                continuation.resume(null)
            } else {
                YCBTClient.getDeviceInfo(
                    object : BleDataResponse {
                        override fun onDataResponse(
                            code: Int,
                            ratio: Float,
                            dataMap: HashMap<Any, Any>?,
                        ) {
                            Log.d(
                                this@Atria3bAdapter.TAG,
                                "getDeviceInfo code: ${code.codeToString()}, ratio: $ratio, dataMap: $dataMap",
                            )
                            if (code == 0 && dataMap != null) {
                                val data = dataMap[Atria3bDataKeys.KEY_DATA] as Map<*, *>

                                // Missing or wrongly typed fields fall back to 0 or an empty
                                // string, so a partial answer still gives a DeviceInfo.
                                val deviceId = data[Atria3bDataKeys.KEY_DEVICE_ID] as? Int ?: 0
                                val deviceVersion = data[Atria3bDataKeys.KEY_DEVICE_VERSION] as? String ?: ""
                                this@Atria3bAdapter.deviceVersion = deviceVersion
                                val deviceBatteryState = data[Atria3bDataKeys.KEY_DEVICE_BATTERY_STATE] as? Int ?: 0
                                val deviceBatteryValue = data[Atria3bDataKeys.KEY_DEVICE_BATTERY_VALUE] as? Int ?: 0

                                continuation.resume(
                                    DeviceInfo(
                                        deviceId,
                                        deviceVersion,
                                        deviceBatteryState,
                                        deviceBatteryValue,
                                    ),
                                )
                            } else {
                                continuation.resume(null)
                            }
                        }
                    },
                )
            }
        }

    /**
     * A name passes when either the Atria3b check or the band check accepts it.
     */
    override fun isWatchSupported(watchName: String): Boolean =
        isAtria3bWatch(watchName) || isBand(watchName)

    /**
     * Always reports true without asking the watch, and setHand below does nothing.
     */
    override suspend fun getHand(): Boolean = true

    /**
     * Keeps the interface's default behaviour.
     */
    override fun setNotification(enabled: Boolean) {
        super.setNotification(enabled)
    }

    override fun setHand(leftHand: Boolean) {}

    override fun findWatch() {}

    /**
     * Keeps the interface's default behaviour.
     */
    override fun setNotificationConfig(config: NotificationsConfig) {
        super.setNotificationConfig(config)
    }

    /**
     * Does nothing; notifications are not forwarded to the watch by this adapter.
     */
    override fun sendNotification(
        type: Byte,
        title: String,
        text: String,
    ) {}

    override fun setUnits(units: Units) {}

    /**
     * Units are neither stored nor read, so this is always null and setUnits has no effect.
     */
    override suspend fun getUnits(): Units? = null

    /**
     * Values go to the SDK unchanged; the call returns before the watch answers, and the result is
     * only logged with code 0 as success.
     */
    override fun settingHeartAlarm(
        on: Int,
        highHeart: Int,
        lowHeart: Int,
    ) {
        YCBTClient.settingHeartAlarm(
            on,
            highHeart,
            lowHeart,
            object : BleDataResponse {
                override fun onDataResponse(
                    code: Int,
                    ratio: Float,
                    dataMap: HashMap<Any, Any>?,
                ) {
                    if (code == 0) {
                        Log.d(this@Atria3bAdapter.TAG, "Success settingHeartAlarm with ratio $ratio")
                    } else {
                        Log.e(this@Atria3bAdapter.TAG, "Error settingHeartAlarm with ratio $ratio")
                    }
                }
            },
        )
    }

    /**
     * Same pattern as settingHeartAlarm: mode and interval are passed through and the outcome is
     * only logged.
     */
    override fun settingHeartMonitor(
        mode: Int,
        intervalTime: Int,
    ) {
        YCBTClient.settingHeartMonitor(
            mode,
            intervalTime,
            object : BleDataResponse {
                override fun onDataResponse(
                    code: Int,
                    ratio: Float,
                    dataMap: HashMap<Any, Any>?,
                ) {
                    if (code == 0) {
                        Log.d(this@Atria3bAdapter.TAG, "Success settingHeartMonitor with ratio $ratio")
                    } else {
                        Log.e(this@Atria3bAdapter.TAG, "Error settingHeartMonitor with ratio $ratio")
                    }
                }
            },
        )
    }

    /**
     * Passes two start and end windows, each as hour and minute, then the interval and repeat, in
     * the order the SDK call takes them; the outcome is only logged.
     */
    override fun settingLongsite(longSiteModel: BandLongSiteModel) {
        YCBTClient.settingLongsite(
            longSiteModel.time1StartHour,
            longSiteModel.time1StartMin,
            longSiteModel.time1EndHour,
            longSiteModel.time1EndMin,
            longSiteModel.time2StartHour,
            longSiteModel.time2StartMin,
            longSiteModel.time2EndHour,
            longSiteModel.time2EndMin,
            longSiteModel.intervalTime,
            longSiteModel.repeat,
            object : BleDataResponse {
                override fun onDataResponse(
                    code: Int,
                    ratio: Float,
                    dataMap: HashMap<Any, Any>?,
                ) {
                    if (code == 0) {
                        Log.d(this@Atria3bAdapter.TAG, "Success settingLongsite with ratio $ratio")
                    } else {
                        Log.e(this@Atria3bAdapter.TAG, "Error settingLongsite with ratio $ratio")
                    }
                }
            },
        )
    }

    /**
     * Emits failures as values instead of throwing, so a collector gets a Result.failure item and
     * then completion. When the SDK reports no connection, the channel is closed with no items.
     * Every branch either closes the channel or reaches awaitClose, as callbackFlow requires
     * before its block ends.
     */
    override fun startSportWorkout(sportType: Int): Flow<Result<Atria3bSportRealtimeData>> =
        callbackFlow {
            // Close previous sport real time channel, if any
            sportRealtimeChannel?.close()
            // Cleared before the checks, so a rejected start also ends any earlier workout flow.
            sportRealtimeChannel = null

            if (!isConnectedWristband()) {
                channel.close()
            } else {
                val sdkType = mapSportTypeToSdkType(sportType)
                if (sdkType != Atria3bSportTypes.NOT_SUPPORTED) {
                    // Stored only for supported types, so stopSportWorkout and close can close
                    // this flow later.
                    sportRealtimeChannel = channel
                    YCBTClient.appRunModeStart(
                        sdkType,
                        object : BleDataResponse {
                            override fun onDataResponse(
                                code: Int,
                                ratio: Float,
                                dataMap: HashMap<Any, Any>?,
                            ) {
                                Log.d(
                                    this@Atria3bAdapter.TAG,
                                    "startSportWorkout sportType: $sportType, code: ${code.codeToString()}, ratio: $ratio, dataMap: $dataMap",
                                )
                                // Any non-zero start code sends one failure and ends the flow; a
                                // code of 0 leaves it open for real-time data.
                                if (code != 0) {
                                    trySend(Result.failure(Exception("Couldn't start sport workout: $sportType")))
                                    channel.close()
                                }
                            }
                        },
                        object : BleRealDataResponse {
                            override fun onRealDataResponse(
                                dataType: Int,
                                dataMap: HashMap<Any, Any>?,
                            ) {
                                Log.d(
                                    this@Atria3bAdapter.TAG,
                                    "onRealDataResponse SPORT dataType: $dataType, dataMap: $dataMap",
                                )
                                // Every real-data callback sends an empty
                                // Atria3bSportRealtimeData; the contents of dataMap are not passed
                                // on. trySend drops the value when the buffer is full.
                                trySend(Result.success(Atria3bSportRealtimeData()))
                            }
                        },
                    )
                    // Keeps the flow open until the channel is closed by the collector,
                    // stopSportWorkout, a new start or close; the block is empty, so ending the
                    // run mode on the watch happens only through stopSportWorkout.
                    awaitClose {
                    }
                } else {
                    Log.d(this@Atria3bAdapter.TAG, "startSportWorkout Unsupported Sport type: $sportType")
                    // Example: a type that mapSportTypeToSdkType sends to NOT_SUPPORTED yields one
                    // failure item, then the flow completes without calling the SDK.
                    trySend(Result.failure(Exception("Unsupported Sport type: $sportType")))
                    channel.close()
                }
            }
        }

    /**
     * Not cancellable: once the SDK call is made, the caller waits for its callback. Closing the
     * workout channel first makes any startSportWorkout collector complete, even when the result
     * is false.
     */
    override suspend fun stopSportWorkout(sportType: Int): Boolean =
        suspendCoroutine { continuation ->
            // Close previous sport real time channel, if any
            sportRealtimeChannel?.close()
            sportRealtimeChannel = null
            if (!isConnectedWristband()) {
                continuation.resume(false)
            } else {
                val sdkType = mapSportTypeToSdkType(sportType)
                if (sdkType != Atria3bSportTypes.NOT_SUPPORTED) {
                    YCBTClient.appRunModeEnd(
                        sdkType,
                        object : BleDataResponse {
                            override fun onDataResponse(
                                code: Int,
                                ratio: Float,
                                dataMap: HashMap<Any, Any>?,
                            ) {
                                Log.d(
                                    this@Atria3bAdapter.TAG,
                                    "endSportWorkout sportType: $sportType, code: ${code.codeToString()}, ratio: $ratio, dataMap: $dataMap",
                                )
                                // True only for code 0; any other code gives false.
                                continuation.resume(code == 0)
                            }
                        },
                    )
                } else {
                    // Unsupported types give false without an SDK call, after the open workout
                    // flow has already been closed.
                    Log.d(TAG, "stopSportWorkout Unsupported Sport type: $sportType")
                    continuation.resume(false)
                }
            }
        }

    /**
     * Both workout calls check for NOT_SUPPORTED before talking to the SDK; any app type not
     * listed ends up there.
     */
    internal fun mapSportTypeToSdkType(appSportType: Int): Int =
        when (appSportType) {
            SportData.SPORT_WALK -> {
                Atria3bSportTypes.WALKING
            }
            SportData.SPORT_CYCLING -> {
                Atria3bSportTypes.CYCLING
            }
            // Example: indoor and outdoor runs both map to RUNNING, so stopping either one ends
            // the same SDK run mode.
            SportData.SPORT_OUTDOOR_RUN, SportData.SPORT_INDOOR_RUN -> {
                Atria3bSportTypes.RUNNING
            }
            SportData.SPORT_BASKETBALL -> {
                Atria3bSportTypes.BASKETBALL
            }
            SportData.SPORT_SWIM -> {
                Atria3bSportTypes.SWIMMING
            }
            SportData.SPORT_BADMINTON -> {
                Atria3bSportTypes.BADMINTON
            }
            SportData.SPORT_FOOTBALL -> {
                Atria3bSportTypes.FOOTBALL
            }
            SportData.SPORT_MOUNTAINEERING -> {
                Atria3bSportTypes.MOUNTAINEERING
            }
            SportData.SPORT_TABLE_TENNIS -> {
                Atria3bSportTypes.TABLE_TENNIS
            }
            SportData.SPORT_ROPE_SKIPPING -> {
                Atria3bSportTypes.SKIPPING_ROPE
            }
            SportData.SPORT_FITNESS -> {
                Atria3bSportTypes.FITNESS
            }
            else -> Atria3bSportTypes.NOT_SUPPORTED
        }

    /**
     * Gender codes passed to settingUserInfo; a false gender flag selects GENDER_FEMALE.
     */
    companion object {
        const val GENDER_MALE = 0
        const val GENDER_FEMALE = 1
    }
}
