/*
 * WatchManager is a process-wide manager that sends every watch operation to one adapter, chosen
 * by which family the watch name belongs to. The last connected watch is stored in Preferences and
 * read at construction, so its adapter exists before any new connection. Most public calls first
 * run checkWatchAdapter, which swaps the adapter when the last connected name no longer matches
 * it. Scan results are cached by MAC so connectWristband can attach their RSSI. Connected states,
 * whether returned by connectWristband or passed through observeConnectionState, save that watch
 * as the last connected one.
 */
package com.example.watch_flutter_plugin

import android.content.Context
import android.util.Log

import com.example.watch_flutter_plugin.atria10.Atria10Adapter
import com.example.watch_flutter_plugin.atria20.Atria20Adapter
import com.example.watch_flutter_plugin.atria20.Atria20ReceiveHandler
import com.example.watch_flutter_plugin.atria3b.Atria3bAdapter
import com.example.watch_flutter_plugin.atria3b.models.Atria3bSportRealtimeData
import com.example.watch_flutter_plugin.atria3b.models.BandLongSiteModel
import com.example.watch_flutter_plugin.base.BaseWatchAdapter
import com.example.watch_flutter_plugin.constants.MAX_WATCH_REQUEST_TIMEOUT
import com.example.watch_flutter_plugin.models.BTDevice
import com.example.watch_flutter_plugin.models.DeviceInfo
import com.example.watch_flutter_plugin.models.HeartRateRealtimeResult
import com.example.watch_flutter_plugin.models.SyncData
import com.example.watch_flutter_plugin.models.Units
import com.example.watch_flutter_plugin.models.Watch
import com.example.watch_flutter_plugin.models.WatchConnectionData
import com.example.watch_flutter_plugin.models.WatchConnectionState
import com.example.watch_flutter_plugin.models.WatchConnectionState.Companion.STATE_CONNECTED
import com.example.watch_flutter_plugin.models.isAtria10Watch
import com.example.watch_flutter_plugin.models.isAtria20Watch
import com.example.watch_flutter_plugin.models.isAtria3bWatch
import com.example.watch_flutter_plugin.models.isBand
import com.example.watch_flutter_plugin.notifications.NotificationsConfig
import com.example.watch_flutter_plugin.scanner.WatchScanResult
import com.example.watch_flutter_plugin.scanner.WatchScanner
import com.example.watch_flutter_plugin.storage.Preferences
import com.example.watch_flutter_plugin.utils.TAG

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.onEach

/**
 * [Singleton]
 */
class WatchManager private constructor(val context: Context) {
    /**
     * Created on the first scan call, not when the manager is built.
     */
    private val deviceScanner: WatchScanner by lazy { WatchScanner.get() }
    private var storage = Preferences(context)
    private var lastConnectedDevice: Watch? = storage.getLastConnectedWatch()
    /**
     * Built from the stored watch name, so after a restart, calls reach the last used watch family
     * without reconnecting first.
     */
    private var watchAdapter: BaseWatchAdapter? = getWatchAdapter(context, lastConnectedDevice?.name.orEmpty())
    /**
     * Keyed by MAC address. A later scan result for the same MAC replaces the earlier entry, and
     * this class only adds or replaces entries.
     */
    private val scannedDevices: MutableMap<String, BTDevice> = mutableMapOf()
    /**
     * With replay 0, a collector that subscribes late misses earlier states. One extra buffer slot
     * with DROP_OLDEST means emitting never suspends, and a slow collector sees only the newest
     * pending state.
     */
    private val connectionStateFlow: MutableSharedFlow<WatchConnectionState> =
        MutableSharedFlow(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    fun startScan(): Flow<WatchScanResult> {
        // Heart-rate streaming on the current adapter is stopped before a scan begins.
        stopHeartRealtime()
        return deviceScanner.startScan().onEach {
            // Every result that carries a device is cached, which is what lets connectWristband
            // look up its RSSI.
            it.device?.let { device -> scannedDevices[device.macAddress] = device }
        }
    }

    fun stopScan() {
        deviceScanner.stopScan()
    }

    suspend fun connectWristband(data: WatchConnectionData, waitForSuccessConnection: Boolean = true): WatchConnectionState {
        // Switching to a watch with a different MAC closes the live adapter first.
        if (isConnectedWristband() && data.deviceMac != lastConnectedDevice?.macAddress) {
            watchAdapter?.close()
        }
        // checkWatchAdapter closes the adapter that it replaces.
        checkWatchAdapter(data.deviceName)

        // Falls back to 0 when this MAC was not seen in any scan during this manager's life.
        data.rssi = scannedDevices[data.deviceMac]?.rssi ?: 0
        val state = watchAdapter?.connectWristband(data, connectionStateFlow, waitForSuccessConnection)
            ?: WatchConnectionState()
        if (state.state == STATE_CONNECTED) {
            // Only a connected state updates the stored watch, so failed attempts keep the
            // previous record.
            onWatchConnected(state.watch)
        }
        return state
    }

    private fun onWatchConnected(watch: Watch?) {
        // A connected state without a watch leaves both the stored record and lastConnectedDevice
        // unchanged.
        if (watch == null) {
            return
        }
        storage.saveLastConnectedWatch(watch)
        lastConnectedDevice = watch
    }

    suspend fun disconnectWristband() {
        // With no argument, the adapter is checked against the last connected watch's name.
        checkWatchAdapter()

        watchAdapter?.disconnectWristband()
    }

    fun getConnectedDevice(): Watch? {
        checkWatchAdapter()

        return watchAdapter?.getConnectedWatch()
    }

    /**
     * onEach is lazy, so the watch is saved only while someone collects this flow.
     */
    fun observeConnectionState() = connectionStateFlow.onEach {
        if (it.state == STATE_CONNECTED) {
            onWatchConnected(it.watch)
        }
    }

    fun startSync(): Flow<SyncData>? {
        checkWatchAdapter()

        // Returns null when there is no adapter for the stored name.
        return watchAdapter?.startSync()
    }

    fun stopSync() {
        // Unlike most calls, this skips checkWatchAdapter and acts only on whichever adapter is
        // current.
        watchAdapter?.stopSync()
    }

    fun startHeartRealtime(): Flow<HeartRateRealtimeResult>? {
        checkWatchAdapter()

        return watchAdapter?.startHeartRealtime()
    }

    fun stopHeartRealtime() {
        watchAdapter?.stopHeartRealtime()
    }

    fun getWristbandVersion(): String? {
        checkWatchAdapter()

        return watchAdapter?.getWristbandVersion()
    }

    fun findWatch() {
        checkWatchAdapter()

        watchAdapter?.findWatch()
    }

    fun isConnectedWristband(): Boolean {
        checkWatchAdapter()

        // Reports false when there is no adapter.
        return watchAdapter?.isConnectedWristband() ?: false
    }

    fun sendNotification(type: Byte, title: String, text: String) {
        checkWatchAdapter()

        watchAdapter?.sendNotification(type, title, text)
    }

    fun startSportWorkout(sportType: Int): Flow<Result<Atria3bSportRealtimeData>>? {
        checkWatchAdapter()
        return watchAdapter?.startSportWorkout(sportType)
    }

    suspend fun stopSportWorkout(sportType: Int): Boolean? {
        checkWatchAdapter()

        return watchAdapter?.stopSportWorkout(sportType)
    }

    /**
     * With no name, the adapter is left as it is. A replacement can be null when the name matches
     * no known family. The previous adapter is closed.
     */
    private fun checkWatchAdapter(watchName: String? = lastConnectedDevice?.name): Boolean {
        Log.d(TAG, "checkWatchAdapter for ${watchName} current adapter: $watchAdapter")
        if (watchName == null) {
            return false
        }

        // Example: the current adapter is for Atria10 and the name is an Atria20 name, so
        // isWatchSupported is false and an Atria20 adapter replaces it. A null current adapter
        // also gives null != true, so one is built.
        if (watchAdapter?.isWatchSupported(watchName) != true) {
            val newAdapter = getWatchAdapter(context, watchName)
            Log.d(TAG, "checkWatchAdapter for ${watchName}  newAdapter: ${newAdapter}, prevAdapter: ${watchAdapter}")
            // The old adapter is closed before the field is reassigned, so two adapters for
            // different families are never both left open here.
            watchAdapter?.close()
            watchAdapter = newAdapter
            // Callers shown here ignore this result.
            return true
        }
        return false
    }

    fun migrateDataFromNativeApp() {
        // Runs only while the plugin has no config of its own, so a second call does nothing once
        // one is saved.
        if (storage.getNotificationsConfig() == null) {
            val notificationConfigNativeApp = storage.getNotificationsConfigFromNativeApp()
            storage.clearNotificationsConfigInNativeApp()
            val config =
                NotificationsConfig.SUPPORTED_NOTIFICATION_TYPES.associateWith { true }.toMutableMap()
            notificationConfigNativeApp.forEach {
                // Each type stored by the native app is mapped into this plugin's types and turned
                // off.
                val mappedType = Atria10Adapter.mapSdkNotificationTypeToNotificationType(it)
                config[mappedType] = false
            }
            storage.setNotificationsConfig(NotificationsConfig(config))
        }
    }

    fun getNotificationsConfig(): NotificationsConfig? {
        return storage.getNotificationsConfig()
    }

    fun setNotificationsConfig(config: NotificationsConfig) {
        checkWatchAdapter()

        // The config is saved even when no adapter exists, so it survives until a watch is
        // connected.
        storage.setNotificationsConfig(config)
        watchAdapter?.setNotificationConfig(config)
    }

    fun setHand(leftHand: Boolean) {
        checkWatchAdapter()

        watchAdapter?.setHand(leftHand)
    }

    suspend fun getHand(): Boolean? {
        checkWatchAdapter()

        return watchAdapter?.getHand()
    }

    suspend fun getUnits(): Units? {
        checkWatchAdapter()

        return watchAdapter?.getUnits()
    }

    fun setUnits(units: Units) {
        checkWatchAdapter()

        watchAdapter?.setUnits(units)
    }

    fun settingLongSite(longSiteModel: BandLongSiteModel) {
        checkWatchAdapter()

        watchAdapter?.settingLongsite(longSiteModel)
    }

    fun settingHeartAlarm(on: Int, highHeart: Int, lowHeart: Int) {
        checkWatchAdapter()

        watchAdapter?.settingHeartAlarm(on, highHeart, lowHeart)
    }


    //开关 0-关，1-直接开启，2-根据设置的间隔开启
    fun settingHeartMonitor(mode: Int, intervalTime: Int) {
        checkWatchAdapter()

        watchAdapter?.settingHeartMonitor(mode, intervalTime)
    }

    suspend fun getDeviceInfo(): DeviceInfo? {
        checkWatchAdapter()

        // returns null when the watch doesn't answer in time
        return withTimeoutOrNull(MAX_WATCH_REQUEST_TIMEOUT) {
            // The timeout covers only the adapter request. With no adapter, the block yields null
            // right away.
            watchAdapter?.getDeviceInformation()
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: WatchManager? = null

        fun getInstance(context: Context): WatchManager {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second read inside the lock stops two threads from both creating it.
            return INSTANCE ?: synchronized(this) {
                val instance = INSTANCE
                if (instance != null) {
                    instance
                } else {
                    // Holds the application context rather than the caller's, so the singleton
                    // does not keep an activity alive.
                    val newInstance = WatchManager(context.applicationContext)
                    INSTANCE = newInstance
                    newInstance
                }
            }
        }

        fun getWatchAdapter(context: Context, watchName: String): BaseWatchAdapter? {
            // The first matching check wins, and every call builds a new adapter instance.
            val adapter = when {
                isAtria10Watch(watchName) -> Atria10Adapter(context)
                isAtria20Watch(watchName) -> {
                    val adapter = Atria20Adapter(context)
                    // The receive handler is pointed at this new Atria20 adapter so that incoming
                    // data reaches it.
                    Atria20ReceiveHandler.setAtria20Adapter(adapter)
                    adapter
                }
                // Bands share the Atria3b adapter.
                isAtria3bWatch(watchName) || isBand(watchName) -> Atria3bAdapter(context)

                else -> null
            }
            Log.d(TAG, "getWatchAdapter returned adapter: $adapter")
            return adapter
        }
    }
}
