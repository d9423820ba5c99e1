/*
 * Connects to a wristband through the htsmart wristband2 SDK's WristbandManager and serves it
 * through the BaseWatchAdapter interface, turning the SDK's RxJava streams into coroutine
 * SharedFlows. connectWristband stores the caller's state flow and connection data, then starts
 * one shared subscription to the SDK connection state. That subscription rebuilds
 * lastConnectedDevice on each CONNECTED event and forwards every mapped state into the stored
 * flow. startSync and startHeartRealtime each create a fresh buffered flow, subscribe to the SDK
 * stream, and convert each SDK record into the plugin's models before emitting it. Most setters
 * read a sub-config from the cached WristbandConfig, change fields or flag indexes, and write it
 * back, only logging the outcome. close tears down in a fixed order: sync, realtime heart rate,
 * the connection, then the connection and message observers.
 */
package com.example.watch_flutter_plugin.atria10

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.example.watch_flutter_plugin.atria3b.models.BandLongSiteModel
import com.example.watch_flutter_plugin.base.BaseWatchAdapter
import com.example.watch_flutter_plugin.models.DailyTotalData
import com.example.watch_flutter_plugin.models.ErrorData
import com.example.watch_flutter_plugin.models.HeartRateData
import com.example.watch_flutter_plugin.models.HeartRateDataList
import com.example.watch_flutter_plugin.models.HeartRateItem
import com.example.watch_flutter_plugin.models.HeartRateRealtimeResult
import com.example.watch_flutter_plugin.models.SleepDataList
import com.example.watch_flutter_plugin.models.SleepItemData.Companion.SLEEP_STATUS_DEEP
import com.example.watch_flutter_plugin.models.SleepItemData.Companion.SLEEP_STATUS_LIGHT
import com.example.watch_flutter_plugin.models.SleepItemData.Companion.SLEEP_STATUS_SOBER
import com.example.watch_flutter_plugin.models.SportData.Companion.SPORT_BADMINTON
import com.example.watch_flutter_plugin.models.SportData.Companion.SPORT_BASKETBALL
import com.example.watch_flutter_plugin.models.SportData.Companion.SPORT_CLIMB
import com.example.watch_flutter_plugin.models.SportData.Companion.SPORT_CYCLING
import com.example.watch_flutter_plugin.models.SportData.Companion.SPORT_ELLIPTICAL_TRAINER
import com.example.watch_flutter_plugin.models.SportData.Companion.SPORT_FOOTBALL
import com.example.watch_flutter_plugin.models.SportData.Companion.SPORT_INDOOR_RUN
import com.example.watch_flutter_plugin.models.SportData.Companion.SPORT_OUTDOOR_RUN
import com.example.watch_flutter_plugin.models.SportData.Companion.SPORT_ROPE_SKIPPING
import com.example.watch_flutter_plugin.models.SportData.Companion.SPORT_SWIM
import com.example.watch_flutter_plugin.models.SportData.Companion.SPORT_TABLE_TENNIS
import com.example.watch_flutter_plugin.models.SportData.Companion.SPORT_UNKNOWN
import com.example.watch_flutter_plugin.models.SportData.Companion.SPORT_WALK
import com.example.watch_flutter_plugin.models.SportData.Companion.SPORT_YOGA
import com.example.watch_flutter_plugin.models.SportDataList
import com.example.watch_flutter_plugin.models.SportDetails
import com.example.watch_flutter_plugin.models.StepDataList
import com.example.watch_flutter_plugin.models.SyncData
import com.example.watch_flutter_plugin.models.SyncProgressData
import com.example.watch_flutter_plugin.models.SyncProgressData.Companion.PROGRESS_STATE_SLEEP_SYNC_COMPLETED
import com.example.watch_flutter_plugin.models.SyncProgressData.Companion.PROGRESS_TYPE_SYNCING_SCIENTIFIC_SLEEP
import com.example.watch_flutter_plugin.models.Units
import com.example.watch_flutter_plugin.models.Watch
import com.example.watch_flutter_plugin.models.WatchConnectionData
import com.example.watch_flutter_plugin.models.WatchConnectionState
import com.example.watch_flutter_plugin.models.WatchConnectionState.Companion.STATE_CONNECTED
import com.example.watch_flutter_plugin.models.WatchConnectionState.Companion.STATE_CONNECTING
import com.example.watch_flutter_plugin.models.WatchConnectionState.Companion.STATE_DISCONNECTED
import com.example.watch_flutter_plugin.models.isAtria10Watch
import com.example.watch_flutter_plugin.notifications.NotificationsConfig
import com.example.watch_flutter_plugin.utils.PhoneUtils
import com.example.watch_flutter_plugin.utils.TAG
import com.example.watch_flutter_plugin.utils.kiloToUnit
import com.example.watch_flutter_plugin.utils.kmToCm
import com.example.watch_flutter_plugin.utils.mToCm
import com.example.watch_flutter_plugin.utils.secToMillis
import com.htsmart.wristband2.WristbandApplication
import com.htsmart.wristband2.WristbandManager
import com.htsmart.wristband2.bean.ConnectionState
import com.htsmart.wristband2.bean.HealthyDataResult
import com.htsmart.wristband2.bean.WristbandAlarm
import com.htsmart.wristband2.bean.WristbandConfig
import com.htsmart.wristband2.bean.WristbandNotification
import com.htsmart.wristband2.bean.WristbandVersion
import com.htsmart.wristband2.bean.config.DrinkWaterConfig
import com.htsmart.wristband2.bean.config.FunctionConfig
import com.htsmart.wristband2.bean.config.HealthyConfig
import com.htsmart.wristband2.bean.config.SedentaryConfig
import com.htsmart.wristband2.bean.config.TurnWristLightingConfig
import com.htsmart.wristband2.bean.data.SleepData
import com.htsmart.wristband2.bean.data.SportData
import com.htsmart.wristband2.bean.data.StepData
import com.htsmart.wristband2.bean.data.TodayTotalData
import com.htsmart.wristband2.packet.SleepCalculateHelper
import com.htsmart.wristband2.packet.SyncDataParser
import com.polidea.rxandroidble2.RxBleConnection

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Calendar

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.firstOrNull

import org.json.JSONObject

/**
 * Holds one SDK manager plus the Rx subscriptions and flows built on it, so a single instance is
 * meant to serve one wristband at a time; all fields are plain vars with no locking.
 */
class Atria10Adapter(private val context: Context) : BaseWatchAdapter {

    /**
     * Свойства класса
     */
    private var wristbandManager: WristbandManager = WristbandApplication.getWristbandManager()
    /**
     * Shared by every connectWristband call: startObserveConnectionState subscribes only while
     * this is null or disposed, and close disposes and clears it so the next connect subscribes
     * again.
     */
    private var connectionStateDisposable: Disposable? = null
    /**
     * Replaced on each startHeartRealtime call (the old one is disposed first) and cleared by
     * stopHeartRealtime, which many setters call before talking to the band.
     */
    private var heartRealtimeDisposable: Disposable? = null
    /**
     * Subscription to wristband messages, created in connectWristband only when absent or
     * disposed, so repeated connects keep one listener.
     */
    private var msgDisposable: Disposable? = null
    /**
     * Acts as the "sync running" guard for startSync: while it is live, startSync returns the
     * existing syncFlow instead of starting a second sync.
     */
    private var syncDisposable: Disposable? = null
    private var syncStateDisposable: Disposable? = null

    private var mRequestAlarmDisposable: Disposable? = null
    private var mSetNotDisturbDisposable: Disposable? = null

    // SharedFlow для реалтайм данных
    private var heartRealtimeFlow: MutableSharedFlow<HeartRateRealtimeResult>? = null
    /**
     * The caller's flow from the latest connectWristband call; the connection observer emits into
     * whatever is stored here at the moment of each event.
     */
    private var connectionStateFlow: MutableSharedFlow<WatchConnectionState>? = null
    /**
     * Set by startSync and cleared by stopSync; packet handlers use ?.tryEmit, so events arriving
     * after stopSync are dropped without error.
     */
    private var syncFlow: MutableSharedFlow<SyncData>? = null

    /**
     * Latest connection request, kept for three later uses: fallback address and name in
     * getConnectedWatch, rssi for lastConnectedDevice, and height, gender and weight for step and
     * sport distance and calorie estimates during sync.
     */
    private var lastConnectionData: WatchConnectionData? = null
    // Last connected watch/band device
    private var lastConnectedDevice: Watch? = null

    // The start time of the data synchronization
    private var syncStart = 0L
    private var mLastWristbandMac: String = "02:00:00:00:00:01"

    private var handler = Handler(Looper.getMainLooper())

    /**
     * Проверка, выполняется ли прямо сейчас синхронизация
     */
    private fun isSyncing(): Boolean {
        return wristbandManager.isSyncingData
    }

    /**
     * Время выхода из мониторинга сна (с 06:00 до 12:00)
     */
    private fun isInExitSleepMonitorTime(): Boolean {
        val calendar = Calendar.getInstance()
        // Minutes since local midnight, for example 07:30 gives 7 * 60 + 30 = 450.
        val min: Int = calendar[Calendar.HOUR_OF_DAY] * 60 + calendar[Calendar.MINUTE]
        // The range is inclusive at both ends, so 06:00 (360) and exactly 12:00 (720) both count,
        // while 12:01 (721) does not.
        return min in 360..720
    }

    /**
     * Получение адреса подключенного браслета
     */
    private fun getConnectedDeviceMac(): String? {
        var mac: String? = wristbandManager.connectedAddress
        // An empty address from the SDK is treated the same as null, so sendNotification sees "not
        // connected" in both cases.
        if (!mac.isNullOrEmpty()) {
            return mac
        }
        return null
    }

    override fun isWatchSupported(watchName: String): Boolean {
        return isAtria10Watch(watchName)
    }

    override suspend fun disconnectWristband() {
        disconnectWatch()
    }


    /**
     * Подключение к часам
     *
     * @param data                     Адрес устройства, ID пользователя
     * @param stateEmitter              Трансляция состояния подключения
     * @param waitForSuccessConnection Ожидать успешного подключения
     */
    override suspend fun connectWristband(
        data: WatchConnectionData,
        stateEmitter: MutableSharedFlow<WatchConnectionState>,
        waitForSuccessConnection: Boolean,
    ): WatchConnectionState {
        Log.d(
            TAG,
            "connectWristband data: $data, isConnectedWristband: ${isConnectedWristband()}"
        )
        // When already connected, returns at once without storing stateEmitter or data, so the
        // stored flow and connection data from the earlier connect stay in use.
        if (isConnectedWristband()) {
            return WatchConnectionState(STATE_CONNECTED, getConnectedWatch())
        }
        // Both fields must be set before the observer starts, because the observer reads them when
        // building the Watch and when emitting.
        this.connectionStateFlow = stateEmitter
        this.lastConnectionData = data
        // The observer is set up before connect so that state changes are emitted into the
        // stateEmitter that was just stored.
        startObserveConnectionState(data)

        // If no device is connected, it can connect to the device,
        // binding the device is also a connection.
        // connect
        val rxBleDevice = wristbandManager.rxBleDevice
        // Skips a new connect call while the SDK device is still in CONNECTING, so a repeated
        // request does not restart an attempt in progress; a disconnected device or a missing
        // device (null) triggers a connect.
        if (rxBleDevice == null ||
            rxBleDevice.connectionState != RxBleConnection.RxBleConnectionState.CONNECTING
        ) {
            // The user id is passed as a string; bindOrLogin and the body data (gender, age,
            // height, weight) go to the SDK unchanged.
            wristbandManager.connect(
                data.deviceMac,
                "${data.userId}",
                data.bindOrLogin,
                data.gender,
                data.age,
                data.height,
                data.weight
            )
        }

        // Without waiting, the caller gets CONNECTING right away and must follow stateEmitter for
        // the outcome.
        var watchConnectionState =
            WatchConnectionState(STATE_CONNECTING, getConnectedWatch())
        if (waitForSuccessConnection) {
            // firstOrNull on a SharedFlow never ends by itself, so the only ways out are a
            // connected state or the MAX_CONNECTION_TIMEOUT of 15000 ms, after which the result
            // becomes DISCONNECTED. A connected state must arrive in the flow within that window
            // for success.
            watchConnectionState = withTimeoutOrNull(MAX_CONNECTION_TIMEOUT) {
                connectionStateFlow?.firstOrNull {
                    it.isConnected
                }
            } ?: WatchConnectionState(STATE_DISCONNECTED, getConnectedWatch())
        }

        // Copies the caller's rssi onto the cached Watch so getConnectedWatch reports the scan
        // value instead of 0.
        if (watchConnectionState.isConnected) {
            lastConnectedDevice?.rssi = data.rssi
        }
        Log.d(
            TAG,
            "connectWristband state: $watchConnectionState, lastConnectedDevice: $lastConnectedDevice"
        )
        // A null disposable counts as "needs subscribe", so the first connect always creates the
        // message listener and later connects reuse it.
        val needObserverSubscribe = msgDisposable?.isDisposed ?: true
        // Monitor messages
        if (needObserverSubscribe) {
            msgDisposable = wristbandManager.observerWristbandMessage()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ message ->
                    Log.d(TAG, "observerWristbandMessage message: $message")
                    // 2: the wristband asks to reject the incoming call
                    if (message == 2)
                        // Errors from the message stream are swallowed by the empty handler below,
                        // and the subscription then ends, so the next connectWristband call
                        // subscribes again.
                        PhoneUtils.hangUpPhone(context)
                }, { throwable: Throwable? -> })
        }
        return watchConnectionState
    }

    fun isConnecting(): Boolean {
        // True only while the SDK's RxBle device exists and reports CONNECTING; disconnectWatch
        // uses it to close attempts that are not yet connected.
        return wristbandManager.rxBleDevice != null &&
                wristbandManager.rxBleDevice!!.connectionState == RxBleConnection.RxBleConnectionState.CONNECTING
    }

    /**
     * Определяет, подключен ли браслет
     */
    override fun isConnectedWristband(): Boolean
        = wristbandManager.isConnected


    /**
     * Получение подключенных часов
     */
    override fun getConnectedWatch(): Watch? {
        // Returns null both when the manager is not connected and when it has no BluetoothDevice,
        // so callers cannot tell these two cases apart.
        if (!isConnectedWristband()) {
            return null
        }
        // Values taken from the BluetoothDevice win; empty ones fall back to the latest connection
        // request, and if that is null too, they become empty strings in the Watch.
        val bluetoothDevice: BluetoothDevice? = this.wristbandManager.connectedDevice
        if (bluetoothDevice != null) {
            var address: String? = bluetoothDevice.address
            var name: String? = bluetoothDevice.name
            // Fall back to the data of the last connection
            if (address.isNullOrEmpty()) {
                address = lastConnectionData?.deviceMac
            }
            if (name.isNullOrEmpty()) {
                name = lastConnectionData?.deviceName
            }
            // Rssi comes from the cached Watch set during connect; before the first CONNECTED
            // event it is 0.
            val rssi = lastConnectedDevice?.rssi ?: 0
            // Serial and raw info come from the SDK's cached config; if the config or version is
            // missing, both end up as empty strings.
            val serial = getWristbandConfig()?.wristbandVersion?.serial ?: ""
            val raw = getHWRawInfo(getWristbandConfig()?.wristbandVersion )
            return Watch(
                address ?: "",
                name ?: "",
                rssi,
                serial,
                raw
            )
        }
        return null
    }

    /**
     * Get the firmware version currently connected to the bracelet
     */
    override fun getWristbandVersion(): String? {
        // Not connected gives null without touching the config.
        if (isConnectedWristband()) {
            try {
                // A missing config or version here throws inside the try, is printed, and the
                // method returns null.
                val version: WristbandVersion = wristbandManager.wristbandConfig.wristbandVersion
                val app: String = version.app
                val project: String = wristbandManager.wristbandConfig.wristbandVersion.project
                // Keep only the last four characters
                val appVersion = "V${
                    app.substring(app.length - 4).let {
                        "${it.substring(0, 2)}.${it.substring(2)}"
                    }
                }"
                // Worked example: app "ABCD1203" keeps "1203" and becomes "V12.03"; project
                // "XY0042" keeps "0042"; the result is "V12.03   0042" with three spaces. An app
                // or project string shorter than four characters makes substring throw, which also
                // leads to null.
                val appProject = project.substring(project.length - 4)
                return "$appVersion   $appProject"
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * Disconnect from the device
     */
    private fun disconnectWatch() {
        // An attempt that is still in the CONNECTING state is closed too, so it cannot connect
        // afterwards.
        if (isConnectedWristband() || isConnecting()) {
            wristbandManager.close()
        }
    }

    /**
     * Мониторинг состояния подключения
     */
    private fun startObserveConnectionState(data: WatchConnectionData) {
        // Only one subscription exists, so the fallback Watch below is built from the data of the
        // latest connect (lastConnectionData), not from the call that subscribed.
        if (connectionStateDisposable != null && !connectionStateDisposable!!.isDisposed) {
            return
        }
        // Events are handled on the main thread, so lastConnectedDevice is written there while
        // getConnectedWatch may read it from any caller thread.
        connectionStateDisposable = wristbandManager.observerConnectionState()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { state ->
                Log.d(TAG, "observerConnectionState state: $state")
                // Установить имя устройства
                if (state == ConnectionState.CONNECTED) {
                    // On CONNECTED, prefers the live device data; the fallback below is used only
                    // when getConnectedWatch returns null, for example when the SDK has no
                    // BluetoothDevice yet.
                    lastConnectedDevice = getConnectedWatch()
                    if (lastConnectedDevice == null) {
                        val serial = getWristbandConfig()?.wristbandVersion?.serial ?: ""
                        val raw = getHWRawInfo(getWristbandConfig()?.wristbandVersion)
                        // lastConnectionData is set before this observer is created, so the
                        // captured data parameter is used only if the field was later cleared.
                        val latest = lastConnectionData ?: data
                        lastConnectedDevice = Watch(
                            latest.deviceMac,
                            latest.deviceName,
                            latest.rssi,
                            serial,
                            raw
                        )
                    }
                    // The request's rssi overrides whatever rssi the new Watch carried, including
                    // the 0 that getConnectedWatch falls back to.
                    lastConnectionData?.let {
                        lastConnectedDevice?.rssi = it.rssi
                    }
                }

                // DISCONNECTED and CONNECTING events carry the last connected Watch, not null, so
                // listeners still see which device the state refers to.
                val device: Watch? = lastConnectedDevice
                // tryEmit does not suspend; if the caller's flow has no free buffer while
                // collectors are slow, the state is dropped. After close nulls the flow, events go
                // nowhere.
                connectionStateFlow?.tryEmit(
                    WatchConnectionState(
                        mapConnectionState(
                            state
                        ), device
                    )
                )
            }
    }

    /**
     * Сопоставление статуса подключения: 1 - подключено, 2 - подключение, 3 - ошибка
     */
    private fun mapConnectionState(connectionState: ConnectionState): Int {
        // Exhaustive over the SDK enum, so a new SDK constant would fail to compile here instead
        // of falling through.
        return when (connectionState) {
            ConnectionState.DISCONNECTED -> STATE_DISCONNECTED
            ConnectionState.CONNECTED -> STATE_CONNECTED
            ConnectionState.CONNECTING -> STATE_CONNECTING
        }
    }

    /**
     * Start reporting real-time data
     */
    override fun startHeartRealtime(): Flow<HeartRateRealtimeResult> {
        // Only one realtime stream exists at a time; restarting disposes the old one, and
        // collectors of the previous flow then stop getting values but are not completed.
        if (heartRealtimeDisposable != null && !heartRealtimeDisposable!!.isDisposed) {
            heartRealtimeDisposable!!.dispose()
        }
        Log.i(
            TAG,
            "Turn on real-time heart rate detection"
        )

        // replay = 1 lets a collector that starts late get the latest reading; DROP_OLDEST means
        // tryEmit always succeeds and a slow collector loses older readings instead of blocking
        // the SDK callback.
        heartRealtimeFlow = MutableSharedFlow<HeartRateRealtimeResult>(
            replay = 1,
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )
        // Each SDK HealthyDataResult becomes one result with data; an SDK error becomes one result
        // with error set, after which the Rx subscription is finished and no more readings arrive
        // until the next start. If the SDK returns null, the flow is returned but never emits.
        heartRealtimeDisposable = wristbandManager
            .openHealthyRealTimeData(1, 5)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ data: HealthyDataResult ->
                heartRealtimeFlow?.tryEmit(
                    HeartRateRealtimeResult(
                        data = HeartRateData(
                            data.heartRate,
                            data.diastolicPressure,
                            data.oxygen,
                            data.systolicPressure,
                            data.respiratoryRate
                        ),
                    )
                )
            }, { throwable: Throwable? ->
                heartRealtimeFlow?.tryEmit(
                    HeartRateRealtimeResult(
                        error = throwable
                    )
                )
            })
        // Returns the new flow; callers must collect this exact instance, because
        // stopHeartRealtime or a later start replaces the field.
        return heartRealtimeFlow!!
    }

    /**
     * Stop reporting real-time data
     */
    override fun stopHeartRealtime() {
        Log.i(TAG, "Turn off real-time heart rate detection")
        heartRealtimeDisposable?.dispose()
        heartRealtimeDisposable = null
        // Clearing the field does not complete the old flow, so existing collectors stay suspended
        // until their own scope is cancelled.
        heartRealtimeFlow = null
    }

    override fun startSync(): Flow<SyncData> {
        // A finished or failed sync leaves a disposed subscriber, so a new call starts a fresh
        // sync; while one is running, the same flow is returned and no second SDK sync begins.
        if (syncDisposable == null || syncDisposable!!.isDisposed) {
            // replay = 10 lets a collector that subscribes a little late still receive the last
            // ten events; with extraBufferCapacity and DROP_OLDEST, tryEmit never fails and the
            // oldest events are lost under pressure.
            syncFlow =
                MutableSharedFlow<SyncData>(
                    replay = 10,
                    extraBufferCapacity = 10,
                    onBufferOverflow = BufferOverflow.DROP_OLDEST
                )

            // Stop heart rate real-time
            stopHeartRealtime()
            // Exit the sleep monitor
            if (isInExitSleepMonitorTime()) {
                // Only between 06:00 and 12:00 (see isInExitSleepMonitorTime) is the band asked to
                // leave sleep monitoring; onErrorComplete turns any failure into completion, so it
                // never blocks or fails the sync.
                wristbandManager.exitSleepMonitor().onErrorComplete().subscribe()
            }
            // Start synchronizing data
            syncStart = System.currentTimeMillis()
            // syncStart is only logged in the shown code, which helps match log lines to one sync
            // run.
            Log.d(TAG, "startSync syncStart: $syncStart")
            // Handling runs on the io scheduler; delayError = true lets already queued packets be
            // processed before an SDK error reaches the error handler. Each packet is parsed and
            // emitted synchronously in flatMapCompletable, which then returns an already completed
            // Completable.
            syncDisposable = wristbandManager.syncData()
                .observeOn(Schedulers.io(), true)
                .flatMapCompletable { syncData ->
                    val dataType: Int = syncData.dataType
                    Log.d(TAG, "Sync Data Lib Type : $dataType")
                    // Packets are dispatched by SDK data type: -1 daily totals, 3 heart rate, 1
                    // steps, 2 sleep, 16 sport; any other type only emits progress 0. Each branch
                    // ends with a fixed progress value (99, 60, 20, 40, 80), so progress follows
                    // the order in which the SDK sends packets, not a steady rise.
                    if (dataType == -1) {
                        // Daily data
                        val totalData: TodayTotalData =
                            SyncDataParser.parserTotalData(syncData.datas)

                        // Both distance fields go through mToCm so all distances in the emitted
                        // models are in centimetres, the same unit as the step and sport branches.
                        DailyTotalData(
                            totalData.calorie,
                            totalData.deepSleep,
                            totalData.deltaCalorie,
                            totalData.deltaDistance.mToCm(),
                            totalData.deltaStep,
                            totalData.distance.mToCm(),
                            totalData.heartRate,
                            totalData.lightSleep,
                            totalData.step,
                            totalData.timeStamp
                        ).apply {
                            Log.d(this@Atria10Adapter.TAG, "Sync TYPE_TOTAL_DATA totalData: $this")
                            syncFlow?.tryEmit(this)
                        }

                        syncFlow?.tryEmit(SyncProgressData(99))
                    } else if (dataType == 3) {
                        // Heart rate
                        val dataList: List<com.htsmart.wristband2.bean.data.HeartRateData>? =
                            SyncDataParser.parserHeartRateData(syncData.datas)

                        // An empty or unparsable heart rate packet emits nothing but the progress
                        // value, so collectors get no empty lists.
                        if (dataList != null && dataList.isNotEmpty()) {
                            syncFlow?.tryEmit(HeartRateDataList(heartRateData = dataList.map {
                                HeartRateItem(
                                    heartRate = it.heartRate,
                                    time = it.timeStamp
                                )
                            }))
                        }

                        syncFlow?.tryEmit(SyncProgressData(60))
                    } else if (dataType == 1) {
                        // step
                        val dataList: List<StepData>? =
                            SyncDataParser.parserStepData(syncData.datas, syncData.config)

                        Log.d(
                            TAG,
                            "Sync TYPE_STEP isExtStepExtra: ${syncData.config.wristbandVersion.isExtStepExtra}, lastConnectionData: $lastConnectionData"
                        )
                        // Read once per packet, so a connect that happens during mapping cannot
                        // mix body data from two requests within one list.
                        val lastData = lastConnectionData
                        if (dataList != null && dataList.isNotEmpty()) {
                            syncFlow?.tryEmit(StepDataList(dataList.map {
                                val distanceCm: Float
                                val caloriesKcal: Float
                                // When the firmware does not report its own step distance and
                                // calories (isExtStepExtra false) and body data is known, both are
                                // estimated. For example, height 175 with gender true gives 175 *
                                // 0.415 = 72.625 cm per step, so 1000 steps give 72625 cm, and
                                // calories come from cm2Calories with the stored weight. Otherwise
                                // the band's kilometre and kilo values are converted.
                                if (!syncData.config.wristbandVersion.isExtStepExtra && lastData != null) {
                                    // Calculate distance and calories from the steps and the user data
                                    distanceCm =
                                        it.step * getStepLengthInCm(lastData.height, lastData.gender)
                                    caloriesKcal = cm2Calories( distanceCm, lastData.weight)
                                } else {
                                    // The watch reports distance and calories itself
                                    distanceCm = it.distance.kmToCm()
                                    caloriesKcal = it.calories.kiloToUnit()
                                }
                                // Distance unit, "cm"
                                it.run {
                                    com.example.watch_flutter_plugin.models.StepData(
                                    caloriesKcal, distanceCm, step, timeStamp).apply {
                                        Log.d(
                                            this@Atria10Adapter.TAG,
                                            "Sync TYPE_STEP stepData: $this"
                                        )
                                    }
                                }
                            }))
                        }

                        // Emitted even when the step list is empty, so collectors still see the
                        // step phase finish.
                        syncFlow?.tryEmit(SyncProgressData(20))
                    } else if (dataType == 2) {
                        // сон
                        val dataList: List<SleepData>? =
                            SyncDataParser.parserSleepData(
                                syncData.datas,
                                getWristbandConfig()
                            )

                        // Sleep parsing uses the adapter's current WristbandConfig rather than the
                        // config attached to the packet, unlike the step and sport branches.
                        if (dataList != null && dataList.isNotEmpty()) {
                            syncFlow?.tryEmit(SleepDataList(dataList.map {
                                // The three totals from SleepCalculateHelper are passed in array
                                // order as the first three SleepData arguments; each segment's SDK
                                // status goes through mapSleepStatus.
                                val durations = SleepCalculateHelper.calculateDuration(it.items)
                                com.example.watch_flutter_plugin.models.SleepData(
                                    durations[0],
                                    durations[1],
                                    durations[2],
                                    itemData = it.items.map { item ->
                                        com.example.watch_flutter_plugin.models.SleepItemData(
                                            startTime = item.startTime,
                                            endTime = item.endTime,
                                            status = mapSleepStatus(item.status)
                                        )
                                    },
                                    time = it.timeStamp
                                )
                            }))
                        }

                        // Two progress events are sent for the sleep phase: one tagged with the
                        // scientific sleep type and completed state, then a plain 40 for
                        // collectors that read only the percentage.
                        syncFlow?.tryEmit(SyncProgressData(40, PROGRESS_TYPE_SYNCING_SCIENTIFIC_SLEEP, PROGRESS_STATE_SLEEP_SYNC_COMPLETED))
                        syncFlow?.tryEmit(SyncProgressData(40))
                    } else if (dataType == 16) {
                        // sport
                        val sportRawDataList: List<SportData>? =
                            SyncDataParser.parserSportData(
                                syncData.datas,
                                syncData.config
                            )
                        Log.d(
                            TAG,
                            "Sync TYPE_SPORT SDK dataList.size: ${sportRawDataList?.size}"
                        )
                        // An empty sport packet emits no SportDataList, only progress 80.
                        if (sportRawDataList != null &&
                            sportRawDataList.isNotEmpty()
                        ) {

                            val sportList = mutableListOf<com.example.watch_flutter_plugin.models.SportData>()
                            val lastData = lastConnectionData
                            for (sport in sportRawDataList) {
                                val sportType = sport.sportType
                                val totalSteps = sport.steps
                                // Band totals are converted first; the estimates below replace
                                // them only when they are effectively zero.
                                var totalDistanceCm = sport.distance.kmToCm()
                                var totalCaloriesKcal = sport.calories.kiloToUnit()
                                val totalDuration = sport.duration
                                Log.d(
                                    TAG,
                                    "Sync TYPE_SPORT SDK allCalories: $totalCaloriesKcal, " +
                                            "allSteps: $totalSteps,allDistance: $totalDistanceCm, " +
                                            "allDuration: $totalDuration, connectionData: $lastData"
                                )
                                // Сценарий автоматического расчета
                                if (totalDistanceCm < 0.01 && lastData != null) {
                                    Log.d(TAG, "Sync TYPE_SPORT calculating distance")
                                    // A distance under 0.01 cm counts as missing and is rebuilt
                                    // from steps, for example 2000 steps at 72.625 cm give 145250
                                    // cm; without connection data the zero stays.
                                    totalDistanceCm = totalSteps * getStepLengthInCm(lastData.height, lastData.gender)
                                }
                                if (totalCaloriesKcal < 0.0001 && lastData != null) {
                                    Log.d(TAG, "Sync TYPE_SPORT calculating calories")
                                    // Runs after the distance fallback, so calories can be
                                    // estimated from a distance that was itself just estimated
                                    // from steps.
                                    totalCaloriesKcal = cm2Calories( totalDistanceCm, lastData.weight)
                                }
                                // Темп, секунд на километр
                                var speedMs = 0
                                if (totalDistanceCm > 0) {
                                    val totalDistanceM = totalDistanceCm / 1000.0f
                                    // Pace stays 0 when distance is zero, which avoids a division
                                    // by zero. Traced: 150000 cm gives 150000 / 1000 = 150, then
                                    // 150 / 100 = 1.5, and a duration of 600 gives 600 / 1.5 =
                                    // 400, truncated by toInt.
                                    speedMs = (totalDuration / (totalDistanceM / 100)).toInt()
                                }
                                val sportDetails = mutableListOf<SportDetails>()
                                Log.d(
                                    TAG,
                                    "Sync TYPE_SPORT SDK details data size: ${sport.items.size}"
                                )
                                // Item durations are treated as a running total from the sport
                                // start, so each detail's duration is the difference from the
                                // previous item, and the sum carries the heart rates that are
                                // later averaged.
                                var lastDuration = 0
                                var heartRateSum = 0
                                var heartRateCount = 0
                                for (item in sport.items) {
                                    Log.d(
                                        TAG,
                                        "Sync TYPE_SPORT SDK item data" +
                                                " steps: ${item.steps}, " +
                                                "distance: ${item.distance}," +
                                                "calories: ${item.calories}, " +
                                                "duration: ${item.duration}, " +
                                                "heartRate: ${item.heartRate}, " +
                                                "lastDuration: $lastDuration"
                                    )
                                    val steps = item.steps
                                    val distanceCm = item.distance.kmToCm()
                                    val caloriesKcal = item.calories.kiloToUnit()
                                    // Example: items with durations 60, 120 and 180 produce
                                    // details of 60, 60 and 60.
                                    val duration = item.duration - lastDuration
                                    lastDuration = item.duration
                                    val heartRate = item.heartRate
                                    // Zero heart rates are left out of the average, so gaps in
                                    // measurement do not pull it down; they are still kept in the
                                    // detail record.
                                    if (heartRate != 0) {
                                        heartRateSum += heartRate
                                        heartRateCount++
                                    }
                                    // Same arithmetic as the total pace, per item: 20000 cm gives
                                    // 0.2 after the two divisions, and a 60 delta gives 300; zero
                                    // distance gives 0.
                                    val speedMeters = when {
                                        distanceCm > 0 -> (duration / (distanceCm / 1000.0f / 100))
                                        else -> 0
                                    }
                                    // Each detail's time is the sport start plus the item's
                                    // running total (not the delta), converted from seconds to
                                    // milliseconds.
                                    val tts = sport.timeStamp + item.duration.secToMillis()
                                    sportDetails.add(
                                        com.example.watch_flutter_plugin.models.SportDetails(
                                            calories = caloriesKcal,
                                            distance = distanceCm,
                                            duration = duration,
                                            steps = steps,
                                            deltaPace = speedMeters.toFloat(),
                                            heartRate = heartRate,
                                            time = tts
                                        )
                                    )
                                }
                                // Integer division truncates: heart rates 0, 100 and 111 give (100
                                // + 111) / 2 = 105; no nonzero values give 0.
                                val avgHeartRate =
                                    if (heartRateCount != 0) heartRateSum / heartRateCount else 0
                                sportList.add(
                                    com.example.watch_flutter_plugin.models.SportData(
                                        calories = totalCaloriesKcal, // calories
                                        distance = totalDistanceCm, // sport distance(cm)
                                        duration = totalDuration, // sport duration(s)
                                        sportType = mapSportType(sportType), // Спортивный код
                                        steps = totalSteps,
                                        pace = speedMs,
                                        avgHeartRate = avgHeartRate,
                                        sportDetails = sportDetails,
                                        time = sport.timeStamp
                                    )
                                )
                            }
                            Log.d(
                                TAG,
                                "Sync TYPE_SPORT emit SportDataList sports.size: ${sportList.size}"
                            )
                            // All sport records in one packet are sent as a single list, after
                            // every record has been converted.
                            syncFlow?.tryEmit(SportDataList(sportList))
                        }
                        syncFlow?.tryEmit(SyncProgressData(80))
                    } else {
                        // Unknown packet types still produce an event, so collectors see the sync
                        // move on.
                        syncFlow?.tryEmit(SyncProgressData(0))
                    }
                    // The work is already done synchronously above; completing at once lets the
                    // next packet proceed.
                    Completable.complete()
                }.subscribe({
                    // Fires once after the SDK stream completes and all packets are handled; the
                    // subscriber then counts as disposed, which lets startSync begin a new run.
                    syncFlow?.tryEmit(SyncProgressData.syncCompleted())
                }, {
                    // Errors are reported as an item in the flow, not by failing it, so collectors
                    // must check for ErrorData; the flow itself never completes.
                    syncFlow?.tryEmit(ErrorData(exception = it))
                }
                )
        }
        return syncFlow!!
    }

    /**
     * Stop data synchronization
     */
    override fun stopSync() {
        Log.i(TAG, "Stop sync data")
        syncDisposable?.dispose()
        syncDisposable = null
        // Clearing the flow makes any in-flight packet handler emit into nothing; collectors of
        // the old flow are not completed.
        syncFlow = null
    }

    /**
     * Release resources
     */
    override fun close() {
        Log.i(TAG, "close")
        // Streams are stopped before the connection is closed, so no sync or realtime work runs
        // against a closing link.
        stopSync()
        stopHeartRealtime()
        disconnectWatch()

        // Close callback monitor
        connectionStateDisposable?.dispose()
        // Nulling the disposables lets a later connectWristband subscribe again to connection
        // state and messages.
        connectionStateDisposable = null
        // No shown code assigns syncStateDisposable, so this is only a clear of whatever it holds.
        syncStateDisposable?.dispose()
        syncStateDisposable = null
        msgDisposable?.dispose()
        msgDisposable = null
        // After close, connection events no longer reach any caller until connectWristband stores
        // a new flow.
        connectionStateFlow = null
    }

    /**
     * Send a notification to the band
     *
     * @param type Тип уведомления
     * @param title Название уведомления
     * @param text Содержание уведомления
     */
    override fun sendNotification(type: Byte, title: String, text: String) {
        // -1 is the "no SDK type" value from mapSdkNotificationTypeToNotificationType, so such
        // notifications are dropped before any check.
        if (type.toInt() == -1) {
            return
        }
        // Uses the connected address rather than isConnectedWristband; an empty address also
        // counts as not connected.
        if (this.getConnectedDeviceMac() == null) {
            Log.i(TAG, "Message notification: not connected to the bracelet, do not send")
            return
        }
        val notification = WristbandNotification()
        // Types 1 to 21 pass through unchanged; anything else, such as 0 or 22, is sent with type
        // -1.
        notification.setType(mapNotificationTypeToSdkType(type))
        notification.setName(title)
        notification.setContent(text)
        // Type 12 gets title and text merged into the content, so "Ann" and "hi" become "Ann: hi";
        // the name field still holds the title.
        if (type.toInt() == 12) {
            notification.setContent(
                title + ": " + text
            )
        }
        // Realtime heart rate is stopped before each notification, so sending a message ends any
        // running measurement stream.
        stopHeartRealtime() //terminate heart rate test
        // Send failures are only logged; the caller gets no result.
        wristbandManager.sendWristbandNotification(notification)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ }, { error: Throwable? ->
                Log.e(
                    TAG,
                    "Message notification: failed to send notification: $error"
                )
            })
    }

    /**
     * Set weather information
     */
    fun setWeather(
        currentTemperature: Int,
        lowTemperature: Int,
        highTemperature: Int,
        weatherCode: Int,
        cityName: String
    ) {
        // Without a cached config or version, the weather support flag cannot be read, so nothing
        // is sent.
        if (wristbandManager.wristbandConfig == null || wristbandManager.wristbandConfig.wristbandVersion == null) {
            return
        }
        // Only bands that report weather support get the update; errors are ignored.
        if (wristbandManager.wristbandConfig.wristbandVersion.isWeatherEnabled) {
            wristbandManager.setWeather(
                currentTemperature, lowTemperature, highTemperature, weatherCode, cityName
            ).subscribe(
                { }, { throwable: Throwable? -> }
            )
        }
    }

    /**
     * Searching for armbands
     */
    override fun findWatch() {
        // Fire-and-forget: both success and failure are ignored.
        wristbandManager.findWristband()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { },
                { throwable: Throwable? -> }
            )
    }

    /**
     * Search for alarms set on the bracelet
     */
    fun requestAlarmList() {
        // terminate heart rate test
        stopHeartRealtime()
        // Skips a new request while the previous one is still running, so a burst of calls sends
        // only one request.
        if (mRequestAlarmDisposable != null) {
            if (!mRequestAlarmDisposable!!.isDisposed) return
        }
        // The received list is only logged; nothing in the shown code keeps or returns it.
        mRequestAlarmDisposable =
            wristbandManager.requestAlarmList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ alarms: List<WristbandAlarm?>? ->
                    Log.i(TAG, "Get the alarm list successfully")
                }, { error: Throwable ->
                    Log.i(TAG, "Failed to get alarm list：$error")
                })
    }

    /**
     * Set the alarm list
     *
     * @param alarmList Массив данных будильника
     */
    fun setAlarmList(alarmList: List<WristbandAlarm>?) {
        // terminate heart rate test
        stopHeartRealtime()
        // A null input sends an empty list, which replaces the band's alarms with none.
        val alarms: MutableList<WristbandAlarm> = ArrayList()
        if (alarmList != null) {
            for (alarm in alarmList) {
                // Each label is the time as zero-padded HH:MM, for example hour 7 and minute 5
                // give "07:05"; this changes the caller's alarm objects in place.
                alarm.setLabel(
                    (if (alarm.hour < 10) "0" + alarm.hour else "" + alarm.hour)
                            + ":"
                            + if (alarm.minute < 10) "0" + alarm.minute else "" + alarm.minute
                )
                alarms.add(alarm)
            }
        }
        // The list is sent as a whole; failure is only logged.
        wristbandManager.setAlarmList(alarms)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Log.i(TAG, "Set alarm list successfully")
            }, { error: Throwable ->
                Log.i(TAG, "Failed to set alarm list：$error")
            })
    }

    /**
     * Turn on/off the camera
     * @param isEnable true-open, false-off
     */
    fun setCameraState(isEnable: Boolean) {
        // Camera state is sent as given; both outcomes are only logged.
        wristbandManager.setCameraStatus(isEnable)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    Log.i("Tag1", "设置手环拍照状态成功")
                },
                { throwable: Throwable? ->
                    Log.e(TAG, "Failed to set the camera state: $throwable")
                }
            )
    }

    /**
     * Get wristband configuration
     */
    fun getWristbandConfig(): WristbandConfig? {
        // May be null before the SDK has a config; getConnectedWatch and the sleep parser pass
        // this on as is.
        return wristbandManager.wristbandConfig
    }

    fun requestWristbandConfig() {
        // Refreshes the SDK's cached config; errors are ignored and nothing waits for the result.
        wristbandManager.requestWristbandConfig()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { },
                { throwable: Throwable? -> }
            )
    }

    /**
     * Set the Do Not Disturb status
     *
     * @param notDisturb true - on / false - off
     */
    fun setNotDisturbAllEnable(notDisturb: Boolean) {
        // Returns early when the band has no Do Not Disturb config, so nothing is sent.
        val config = wristbandManager.wristbandConfig.getNotDisturbConfig() ?: return

        // Only the all-day switch changes; the period settings stay as they were.
        config.setEnableAllDay(notDisturb)
        mSetNotDisturbDisposable = wristbandManager.setNotDisturbConfig(config)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Log.i(
                    TAG,
                    "Set neglect mode successfully：$notDisturb"
                )
            }, { throwable: Throwable? ->
                Log.i("Tag1", "设置忽扰模式失败: $throwable")
            })
    }

    /**
     * Set the disturb mode
     *
     * @param notDisturb true - on / false - off
     * @param startTime  start time
     * @param endTime    end time
     */
    fun setNotDisturbPeriodEnable(notDisturb: Boolean, startTime: Int, endTime: Int) {
        val config = wristbandManager.wristbandConfig.getNotDisturbConfig() ?: return

        // Period mode always turns all-day off first, so the two modes are never both on; start
        // and end are passed to the SDK unconverted.
        config.setEnableAllDay(false)
        config.setEnablePeriodTime(notDisturb)
        config.setStart(startTime)
        config.setEnd(endTime)
        mSetNotDisturbDisposable = wristbandManager.setNotDisturbConfig(config)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Log.i(
                    TAG,
                    "Set neglect mode successfully：$notDisturb"
                )
            }, { throwable: Throwable? ->
                Log.i("Tag1", "设置忽扰模式失败: $throwable")
            })
    }

    /**
     * Set whether to turn on the screen when raising your hand
     */
    fun setTurnWristLight(turnWristLight: Boolean) {
        // Reads and writes back the SDK's own config object, so the change is also visible in the
        // cached config before the band confirms.
        val turnWristLightingConfig: TurnWristLightingConfig =
            this.wristbandManager.wristbandConfig.getTurnWristLightingConfig()
        turnWristLightingConfig.setEnable(turnWristLight)
        this.wristbandManager.setTurnWristLightingConfig(turnWristLightingConfig)
            .observeOn(AndroidSchedulers.mainThread()).subscribe(
                {
                    Log.i(
                        TAG,
                        "Successfully set the screen to turn on the wrist"
                    )
                }
            ) { throwable: Throwable ->
                Log.i(
                    TAG,
                    "Failed to set the screen to turn on the wrist: $throwable"
                )
            }
    }


    /**
     * Set 12H/24H system
     */
    fun setTimeDisplay(is12Hour: Boolean) {
        val functionConfig: FunctionConfig =
            this.wristbandManager.wristbandConfig.getFunctionConfig()
        // Function flag index 2 receives the is12Hour value; the other flags keep their cached
        // state.
        functionConfig.setFlagEnable(2, is12Hour)
        this.wristbandManager.setFunctionConfig(functionConfig)
            .observeOn(AndroidSchedulers.mainThread()).subscribe(
                {
                    Log.i(
                        TAG,
                        "Set the hour system successfully"
                    )
                }
            ) { throwable: Throwable ->
                Log.i(
                    TAG,
                    "Failed to set hourly: $throwable"
                )
            }
    }

    /**
     * Устанавливает режим левой и правой руки в зависимости от значения isRightHanded.
     *
     * @param isRightHanded Определяет, будет ли установлен правый режим.
     */
    override fun setHand(isRightHanded: Boolean) {
        // Null-safe unlike the setters above: with no config, the method does nothing.
        val functionConfig: FunctionConfig? =
            this.wristbandManager.wristbandConfig?.getFunctionConfig()
        // Flag index 0 carries isRightHanded, the same index getHand reads.
        functionConfig?.setFlagEnable(0, isRightHanded)
        functionConfig?.let {
            this.wristbandManager
                .setFunctionConfig(it)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        Log.i(
                            TAG,
                            "Set up left and right hands successfully, isRightHanded: $isRightHanded"
                        )
                    }
                ) { throwable: Throwable ->
                    Log.i(
                        TAG,
                        "Failed to set left and right hands: $throwable"
                    )
                }
        }
    }

    /**
     * Получает текущий режим руки.
     *
     * @return `true`, если установлен правый режим; null, если конфигурация недоступна.
     */
    override suspend fun getHand(): Boolean? {
        // Null when the config or function config is missing; otherwise the value of flag 0 as
        // setHand stores it.
        return this.wristbandManager.wristbandConfig?.functionConfig
            ?.isFlagEnable(0)
    }

    /**
     * Get Watch units value
     */
    override suspend fun getUnits(): Units? {
        // Flag 3 is read as isImperial and flag 4 as isTemperatureInFahrenheit, matching setUnits;
        // if either read gives null, the result is null.
        return wristbandManager.wristbandConfig?.functionConfig
            ?.isFlagEnable(3)?.let { isImperial ->
                wristbandManager.wristbandConfig?.functionConfig
                    ?.isFlagEnable(4)?.let { isTemperatureInFahrenheit ->
                        Units(isImperial, isTemperatureInFahrenheit)
                    }
            }
    }

    /**
     * Устанавливает единицы измерения на часах.
     *
     * @param units Единицы измерения расстояния и температуры.
     */
    override fun setUnits(units: Units) {
        // Прекращение работы пульса прямо сейчас
        stopHeartRealtime()
        // Stops realtime heart rate first, then writes both unit flags in one config update; with
        // no config, nothing is sent.
        val functionConfig: FunctionConfig? =
            wristbandManager.wristbandConfig?.functionConfig
        functionConfig?.setFlagEnable(3, units.isImperial)
        functionConfig?.setFlagEnable(4, units.isFahrenheit)
        functionConfig?.let {
            wristbandManager
                .setFunctionConfig(functionConfig)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        Log.i(
                            TAG,
                            "Set the bracelet unit successfully"
                        )
                    }
                ) { throwable: Throwable ->
                    Log.i(
                        TAG,
                        "Failed to set bracelet unit: $throwable"
                    )
                }
        }
    }

    /**
     * Set the sedentary reminder
     *
     * @param isEnable Включить или отключить напоминание о сидении
     * @param start    start time
     * @param end      End time
     */
    fun setSedentaryReminder(
        isEnable: Boolean,
        start: Int,
        end: Int
    ) {
        // Start, end and switch are written together and sent in one call; failure is only logged.
        val sedentaryConfig: SedentaryConfig =
            wristbandManager.wristbandConfig.getSedentaryConfig()
        sedentaryConfig.setEnable(isEnable)
        sedentaryConfig.setStart(start)
        sedentaryConfig.setEnd(end)
        wristbandManager.setSedentaryConfig(sedentaryConfig)
            .observeOn(AndroidSchedulers.mainThread()).subscribe(
                {
                    Log.i(TAG, "Set the sedentary reminder successfully: $isEnable, $start, $end")
                },
                { throwable: Throwable? ->
                    Log.e(TAG, "Failed to set the sedentary reminder: $throwable")
                }
            )
    }

    /**
     * Set the water reminder
     *
     * @param isEnable Включить или отключить напоминание о воде
     * @param start    start time
     * @param end      End time
     * @param interval reminder interval
     */
    fun setDrinkWaterReminder(
        isEnable: Boolean,
        start: Int,
        end: Int,
        interval: Int
    ) {
        // Interval and time window are passed to the SDK unconverted.
        val config: DrinkWaterConfig = wristbandManager.wristbandConfig.drinkWaterConfig
        config.setEnable(isEnable)
        config.setStart(start)
        config.setEnd(end)
        config.setInterval(interval)
        wristbandManager.setDrinkWaterConfig(config)
            .observeOn(AndroidSchedulers.mainThread()).subscribe(
                {
                    Log.i(TAG, "Set the water reminder successfully: $isEnable, $start, $end, $interval")
                },
                { throwable: Throwable? ->
                    Log.i("Tag1", "设置喝水提醒失败: $throwable")
                }
            )
    }


    /**
     * Set the bracelet's event reminder
     */
    override fun setNotificationConfig(config: NotificationsConfig) {
        // Starts from the band's current flags, so types not in config.config keep their state.
        val notificationConfig = wristbandManager.wristbandConfig?.notificationConfig
        // Each type key is mapped to a flag index: types 1, 2 and 3 share flag 0, type 5 goes to
        // flag 2, and unknown types go to flag 31.
        config.config.forEach {
            notificationConfig?.setFlagEnable(
                mapWatchNotificationTypeToSdkNotificationFlagCode(it.key), it.value
            )
        }
        // With no cached notification config, nothing is sent.
        notificationConfig?.let {
            wristbandManager
                .setNotificationConfig(it)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.i(
                        TAG,
                        "Set notifications configuration succeeded"
                    )
                }, { error: Throwable ->
                    Log.e(
                        TAG,
                        "Failed to set notifications configuration: $error"
                    )
                })
        }
    }

    /**
     * Set the bracelet to remind all options
     */
    override fun setNotification(allEnable: Boolean) {
        // Null config makes every call below a no-op and nothing is sent.
        val config = wristbandManager.wristbandConfig?.notificationConfig
        // Every flag from 0 through 18 is set to the same value.
        config?.setFlagEnable(1, allEnable)
        // all settings
        config?.setFlagEnable(0, allEnable)
        config?.setFlagEnable(2, allEnable)
        config?.setFlagEnable(3, allEnable)
        config?.setFlagEnable(4, allEnable)
        config?.setFlagEnable(5, allEnable)
        config?.setFlagEnable(6, allEnable)
        config?.setFlagEnable(7, allEnable)
        config?.setFlagEnable(8, allEnable)
        config?.setFlagEnable(9, allEnable)
        config?.setFlagEnable(10, allEnable)
        config?.setFlagEnable(11, allEnable)
        config?.setFlagEnable(12, allEnable)
        config?.setFlagEnable(13, allEnable)
        config?.setFlagEnable(14, allEnable)
        config?.setFlagEnable(15, allEnable)
        config?.setFlagEnable(16, allEnable)
        config?.setFlagEnable(17, allEnable)
        config?.setFlagEnable(18, allEnable)
        // All 19 flags go to the band in one update.
        config?.let {
            wristbandManager.setNotificationConfig(it)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                    {
                        Log.i(
                            TAG,
                            "Set all notifications successfully configured"
                        )
                    }
                ) { throwable: Throwable ->
                    Log.e(
                        TAG,
                        "Failed to set all notification configuration: $throwable"
                    )
                }
        }
    }

    /**
     * Set heart rate monitoring
     */
    fun setHealthyConfig(
        healthyConfig: HealthyConfig
    ) {
        // The given config is sent as it is; only the outcome is logged.
        wristbandManager.setHealthyConfig(healthyConfig).observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    Log.i("Tag1", "run: 设置数据检测时间段成功")
                },
                { throwable: Throwable? ->
                    Log.e(TAG, "Failed to set the healthy config: $throwable")
                }
            )
    }

    /**
     * Set the language
     */
    fun setLanguage(language: Byte) {
        // The language byte is passed straight to the SDK; only the outcome is logged.
        wristbandManager.setLanguage(language).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Log.i("Tag1", "设置手环语言成功")
            }, { throwable: Throwable? ->
                Log.e(TAG, "Failed to set the wristband language: $throwable")
            })
    }

    /**
     * Sedentary (long sit) reminder settings, not supported
     */
    override fun settingLongsite(longSiteModel: BandLongSiteModel) {
        TODO("Not yet implemented")
    }

    override fun settingHeartMonitor(mode: Int, intervalTime: Int) {
        TODO("Not yet implemented")
    }

    override fun settingHeartAlarm(on: Int, highHeart: Int, lowHeart: Int) {
        TODO("Not yet implemented")
    }

    /**
     * Convert the notification type to SDK notification type.
     * Types 1..21 have the same codes in the SDK.
     */
    private fun mapNotificationTypeToSdkType(type: Byte): Byte {
        return when (type.toInt()) {
            in 1..21 -> type
            else -> -1
        }
    }

    private fun mapSleepStatus(libSleepStatus: Int): Int {
        // Only 1 and 2 are told apart; every other SDK value, including 0, becomes SOBER.
        return when (libSleepStatus) {
            1 -> SLEEP_STATUS_DEEP
            2 -> SLEEP_STATUS_LIGHT
            else -> SLEEP_STATUS_SOBER
        }
    }


    private fun mapSportType(libSportType: Int): Int {
        // Only the listed SDK codes are mapped; any other value, such as 2 or 50, becomes
        // SPORT_UNKNOWN.
        return when (libSportType) {
            1 -> SPORT_CYCLING
            5 -> SPORT_OUTDOOR_RUN
            9 -> SPORT_INDOOR_RUN
            13 -> SPORT_WALK
            17 -> SPORT_CLIMB
            21 -> SPORT_BASKETBALL
            25 -> SPORT_SWIM
            29 -> SPORT_BADMINTON
            33 -> SPORT_FOOTBALL
            37 -> SPORT_ELLIPTICAL_TRAINER
            41 -> SPORT_YOGA
            45 -> SPORT_TABLE_TENNIS
            49 -> SPORT_ROPE_SKIPPING
            else -> SPORT_UNKNOWN
        }
    }

    /**
     * Maps the watch notification type to the SDK notification flag
     */
    private fun mapWatchNotificationTypeToSdkNotificationFlagCode(type: Byte): Int {
        // Example: type 2 gives flag 0, type 4 gives flag 1, type 21 gives flag 18, and any other
        // type gives flag 31.
        return when (type.toInt()) {
            1, 2, 3 -> 0
            in 4..21 -> type - 3
            else -> 31
        }
    }

    companion object{
        /**
         * Milliseconds, as withTimeoutOrNull expects, so connectWristband waits up to 15 seconds.
         */
        private const val MAX_CONNECTION_TIMEOUT: Long = 15000

		/**
         * Get HW Raw Info Json
         */
        fun getHWRawInfo(wristbandVersion: WristbandVersion?): String {
            // A missing version gives an empty string, which getConnectedWatch and the connection
            // observer store as raw info.
            if (wristbandVersion  == null){
                return ""
            }
            // Six version fields go into one JSON string; under org.json, a put with a null value
            // leaves that key out.
            return JSONObject()
                .put("project", wristbandVersion.project)
                .put("hardware", wristbandVersion.hardware)
                .put("patch", wristbandVersion.patch)
                .put("flash", wristbandVersion.flash)
                .put("app", wristbandVersion.app)
                .put("extension", wristbandVersion.extension).toString()
            }

        /**
         * Calculate calories consumed with a simple formula:
         * weight * 0.78 * distance(cm) / 100
         */
        fun cm2Calories(cm: Float, weight: Float): Float {
            // Linear in both inputs: doubling the distance or the weight doubles the result.
            return weight * 0.78f * cm / 100f
        }
        /**
         * Calculate the step length (cm) from the user height:
         * male 0.415H, female 0.413H, limited to 30..100 cm
         */
        fun getStepLengthInCm(height: Float, man: Boolean): Float {
            // Example: height 175 with man true gives 72.625; height 60 gives 24.78, raised to 30;
            // height 250 gives 103.75, capped at 100.
            var stepLength = height * if (man) 0.415f else 0.413f
            if (stepLength < 30) {
                stepLength = 30f
            }
            if (stepLength > 100) {
                stepLength = 100f
            }
            return stepLength
        }

        /**
         * Calculate the distance walked: distanceCm = stepLength * step
         */
        fun step2Cm(step: Int, stepLength: Float): Float {
            // Example: 1000 steps at 72.625 cm give 72625 cm.
            return stepLength * step
        }

        /**
         * prompt info type map, types 1..21 have the same codes
         */
        fun mapSdkNotificationTypeToNotificationType(sdkType: Byte): Byte {
            // Inverse of mapNotificationTypeToSdkType: 1 to 21 pass through, and any other value,
            // such as 0 or 22, becomes -1, which sendNotification skips.
            return when (sdkType.toInt()) {
                in 1..21 -> sdkType
                else -> -1
            }
        }
    }
}
