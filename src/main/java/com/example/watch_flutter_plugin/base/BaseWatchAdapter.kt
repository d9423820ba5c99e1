/*
 * Defines the contract that watch implementations fulfil, so callers can drive them the same way:
 * connect, read settings, stream heart-rate, workout and sync data, push notifications and set
 * alarms. Streaming features return Flows that callers collect, and each start call has a matching
 * stop call. A few members have defaults (null, false or a no-op), so implementations without that
 * feature need not override them.
 */
package com.example.watch_flutter_plugin.base

import com.example.watch_flutter_plugin.atria3b.models.Atria3bSportRealtimeData
import com.example.watch_flutter_plugin.atria3b.models.BandLongSiteModel
import com.example.watch_flutter_plugin.models.DeviceInfo
import com.example.watch_flutter_plugin.models.HeartRateRealtimeResult
import com.example.watch_flutter_plugin.models.SyncData
import com.example.watch_flutter_plugin.models.Units
import com.example.watch_flutter_plugin.models.Watch
import com.example.watch_flutter_plugin.models.WatchConnectionData
import com.example.watch_flutter_plugin.models.WatchConnectionState
import com.example.watch_flutter_plugin.notifications.NotificationsConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

interface BaseWatchAdapter {
    /**
     * Connection progress is emitted through stateEmitter while the call suspends, and the
     * returned state is the result the caller acts on.
     */
    suspend fun connectWristband(
        data: WatchConnectionData,
        stateEmitter: MutableSharedFlow<WatchConnectionState>, waitForSuccessConnection: Boolean
    ): WatchConnectionState

    suspend fun disconnectWristband()

    suspend fun getDeviceInformation(): DeviceInfo? {
        return null
    }

    fun startHeartRealtime(): Flow<HeartRateRealtimeResult>

    /**
     * Null means the adapter has no workout support, which differs from an empty stream. Each item
     * is a Result, so failures arrive inside the stream.
     */
    fun startSportWorkout(sportType: Int): Flow<Result<Atria3bSportRealtimeData>>? {
        return null
    }

    suspend fun stopSportWorkout(sportType: Int): Boolean {
        return false
    }

    fun stopHeartRealtime()

    fun findWatch()

    fun getWristbandVersion(): String?

    suspend fun getUnits(): Units?

    fun setUnits(units: Units)

    suspend fun getHand(): Boolean?

    fun setHand(leftHand: Boolean)

    fun startSync(): Flow<SyncData>?

    fun stopSync()

    fun sendNotification(type: Byte, title: String, text: String)

    fun isWatchSupported(watchName: String): Boolean

    fun isConnectedWristband(): Boolean

    /**
     * The default is a no-op, so adapters without notification control silently ignore these
     * calls.
     */
    fun setNotification(allEnable: Boolean) {}

    fun setNotificationConfig(config: NotificationsConfig) {}

    fun getConnectedWatch(): Watch?

    fun settingHeartMonitor(mode: Int, intervalTime: Int)

    fun settingHeartAlarm(on: Int, highHeart: Int, lowHeart: Int)

    fun settingLongsite(longSiteModel: BandLongSiteModel)

    fun close()
}
