/*
 * Drives an Atria20 watch through the BLE SDK for the plugin: connecting, syncing stored health
 * and sleep records, sending notifications, and reading or writing settings. The callbacks
 * onConnectWristbandState, onNoResponseFromBluetooth and onSyncDataArrived receive the watch's
 * events. They share this adapter's fields with Handler runnables on the main looper. A connect
 * counts as connected only after the hardware info reply. A sync runs from type 61 through the 6b
 * index table and records, then the 6a index table and records, emitting results into syncFlow.
 * Settings calls park one command, which the next type 19 reply runs.
 */
package com.example.watch_flutter_plugin.atria20

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseBooleanArray
import androidx.annotation.MainThread
import com.example.watch_flutter_plugin.atria20.device_settings.DeviceSettingsCommand
import com.example.watch_flutter_plugin.atria20.device_settings.DeviceSettingsCommand.Companion.INDX_AUTO_ATRIAL_FIBRILLATION
import com.example.watch_flutter_plugin.atria20.device_settings.DeviceSettingsCommand.Companion.INDX_AUTO_HEART_RATE
import com.example.watch_flutter_plugin.atria20.device_settings.DeviceSettingsCommand.Companion.INDX_AUTO_MOTION_RECOGNITION
import com.example.watch_flutter_plugin.atria20.device_settings.DeviceSettingsCommand.Companion.INDX_BACKGROUND
import com.example.watch_flutter_plugin.atria20.device_settings.DeviceSettingsCommand.Companion.INDX_DAY_TIME_FORMAT
import com.example.watch_flutter_plugin.atria20.device_settings.DeviceSettingsCommand.Companion.INDX_DISCONNECT_REMINDER
import com.example.watch_flutter_plugin.atria20.device_settings.DeviceSettingsCommand.Companion.INDX_DOMINANT_HAND
import com.example.watch_flutter_plugin.atria20.device_settings.DeviceSettingsCommand.Companion.INDX_EIGHT
import com.example.watch_flutter_plugin.atria20.device_settings.DeviceSettingsCommand.Companion.INDX_GESTURE_RECOGNITIONS
import com.example.watch_flutter_plugin.atria20.device_settings.DeviceSettingsCommand.Companion.INDX_LANGUAGE
import com.example.watch_flutter_plugin.atria20.device_settings.DeviceSettingsCommand.Companion.INDX_LED_FLASHING
import com.example.watch_flutter_plugin.atria20.device_settings.DeviceSettingsCommand.Companion.INDX_SCIENTIFIC_SLEEP
import com.example.watch_flutter_plugin.atria20.device_settings.DeviceSettingsCommand.Companion.INDX_SLEEP
import com.example.watch_flutter_plugin.atria20.device_settings.DeviceSettingsCommand.Companion.INDX_UNITS
import com.example.watch_flutter_plugin.atria20.device_settings.GetSettingCommand
import com.example.watch_flutter_plugin.atria20.device_settings.SetSettingCommand
import com.example.watch_flutter_plugin.atria20.models.Atria2DeviceInfo
import com.example.watch_flutter_plugin.atria20.models.DataIndex
import com.example.watch_flutter_plugin.atria20.models.HealthData
import com.example.watch_flutter_plugin.atria20.models.HealthRriData
import com.example.watch_flutter_plugin.atria20.models.LastSyncData
import com.example.watch_flutter_plugin.atria3b.models.BandLongSiteModel
import com.example.watch_flutter_plugin.base.BaseWatchAdapter
import com.example.watch_flutter_plugin.constants.MAX_WATCH_CONNECTION_TIMEOUT
import com.example.watch_flutter_plugin.models.BloodPressureData
import com.example.watch_flutter_plugin.models.BloodPressureDataList
import com.example.watch_flutter_plugin.models.Day
import com.example.watch_flutter_plugin.models.HeartRateDataList
import com.example.watch_flutter_plugin.models.HeartRateItem
import com.example.watch_flutter_plugin.models.HeartRateRealtimeResult
import com.example.watch_flutter_plugin.models.OxygenData
import com.example.watch_flutter_plugin.models.OxygenDataList
import com.example.watch_flutter_plugin.models.SleepDataList
import com.example.watch_flutter_plugin.models.SportDataList
import com.example.watch_flutter_plugin.models.StepData
import com.example.watch_flutter_plugin.models.StepDataList
import com.example.watch_flutter_plugin.models.SyncData
import com.example.watch_flutter_plugin.models.SyncProgressData
import com.example.watch_flutter_plugin.models.SyncProgressData.Companion.PROGRESS_STATE_DAILY_SYNC_COMPLETED
import com.example.watch_flutter_plugin.models.SyncProgressData.Companion.PROGRESS_STATE_HEALTH_DATA_SYNC_COMPLETED
import com.example.watch_flutter_plugin.models.SyncProgressData.Companion.PROGRESS_STATE_SLEEP_SYNC_COMPLETED
import com.example.watch_flutter_plugin.models.SyncProgressData.Companion.PROGRESS_TYPE_SYNCING_HEALTH_DATA
import com.example.watch_flutter_plugin.models.SyncProgressData.Companion.PROGRESS_TYPE_SYNCING_SCIENTIFIC_SLEEP
import com.example.watch_flutter_plugin.models.TemperatureData
import com.example.watch_flutter_plugin.models.TemperatureDataList
import com.example.watch_flutter_plugin.models.Units
import com.example.watch_flutter_plugin.models.Watch
import com.example.watch_flutter_plugin.models.WatchConnectionData
import com.example.watch_flutter_plugin.models.WatchConnectionState
import com.example.watch_flutter_plugin.models.WatchConnectionState.Companion.STATE_CONNECTED
import com.example.watch_flutter_plugin.models.WatchConnectionState.Companion.STATE_CONNECTING
import com.example.watch_flutter_plugin.models.WatchConnectionState.Companion.STATE_DISCONNECTED
import com.example.watch_flutter_plugin.models.isAtria20Watch
import com.example.watch_flutter_plugin.notifications.AppNameUtils
import com.example.watch_flutter_plugin.notifications.NotificationsConfig
import com.example.watch_flutter_plugin.storage.Preferences
import com.example.watch_flutter_plugin.utils.TAG
import com.example.watch_flutter_plugin.utils.kiloToUnit
import com.example.watch_flutter_plugin.utils.mToCm
import com.example.watch_flutter_plugin.utils.PhoneUtils
import com.zeroner.blemidautumn.bean.WristBand
import com.zeroner.blemidautumn.bluetooth.SuperBleSDK
import com.zeroner.blemidautumn.bluetooth.cmdimpl.BaseSendBluetoothCmdImpl
import com.zeroner.blemidautumn.bluetooth.cmdimpl.MtkSendBluetoothCmdImpl
import com.zeroner.blemidautumn.bluetooth.impl.AbsBle
import com.zeroner.blemidautumn.bluetooth.impl.MTKBle
import com.zeroner.blemidautumn.bluetooth.model.IWDevSetting
import com.zeroner.blemidautumn.task.BackgroundThreadManager
import com.zeroner.blemidautumn.task.BleWriteDataTask
import com.zeroner.blemidautumn.utils.DateUtil
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow

class Atria20Adapter(private val context: Context):
    BaseWatchAdapter {
    /**
     * Set by connectWristband and cleared by close. Every connection state goes into it, including
     * the one that ends waitDeviceConnection. While it is null, emits are skipped.
     */
    private var connectionStateFlow: MutableSharedFlow<WatchConnectionState>? = null
    /**
     * The last connection request. It is public, and this class only writes it.
     */
    var watchConnectionData: WatchConnectionData? = null
    /**
     * Filled from hardware info. getConnectedWatch copies its serialNumber and hwRawInfo, so those
     * stay empty strings until a type 0 packet has been parsed.
     */
    private var lastConnectedDevice: Watch? = null
    /**
     * Loaded from storage on the first notification unless setNotificationConfig supplied one
     * earlier.
     */
    private var notificationsConfig: NotificationsConfig? = null
    /**
     * Parsed type 0 data; getWristbandVersion returns null until it arrives.
     */
    private var watchDeviceInfo: Atria2DeviceInfo? = null
    private var storage = Preferences(context)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Evaluated anew on each call rather than cached in a field.
     */
    private fun getSdk(): AbsBle = SuperBleSDK.createInstance(context)
    private fun getCmdSendImpl(): BaseSendBluetoothCmdImpl = MtkSendBluetoothCmdImpl.getInstance(context)
    /**
     * Holds at most one pending settings command. A newer set or get replaces one that has not yet
     * met a type 19 reply.
     */
    private var deviceSettingsCommand: DeviceSettingsCommand?=null
    private val parser = Atria20DataParser()

    override fun getWristbandVersion(): String? {
        return watchDeviceInfo?.swversion
    }

    /**
     * Needs the MTK link to report connected and a wristband object set on the SDK; either one
     * alone gives false.
     */
    override fun isConnectedWristband(): Boolean {
        val isConnected = MTKBle.getInstance().isConnected
        Log.d(TAG, "isConnectedWristband: $isConnected, wristband: ${getSdk().wristBand}")
        return isConnected && getSdk().wristBand!=null
    }

    /**
     * Builds a fresh Watch from the SDK's current wristband instead of returning
     * lastConnectedDevice, and takes only the serial number and raw hardware info from it. Returns
     * null when not connected or when reading the wristband throws.
     */
    override fun getConnectedWatch(): Watch? {
        var connectedDevice: Watch? = null
        try {
            if(isConnectedWristband()){
                val name = getSdk().wristBand.name
                val address = getSdk().wristBand.address
                val rssi = getSdk().wristBand.rssi
                connectedDevice = Watch(address, name,rssi,
                    lastConnectedDevice?.serialNumber?:"",
                    lastConnectedDevice?.hwRawInfo?:""
                    )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        Log.d(TAG, "connectedDevice watch: $connectedDevice")
        return connectedDevice
    }

    /**
     * Also passes the name to sleepHandler, which connectWristband sets as well before the link is
     * up.
     */
    private fun setLastConnectedDevice(connectedDevice: Watch) {
        this.lastConnectedDevice = connectedDevice
        sleepHandler.deviceName = connectedDevice.name
    }

    /**
     * Has three outcomes. An existing connection is emitted and returned at once. A request
     * without a MAC returns DISCONNECTED without touching the SDK. Otherwise a connect is started
     * unless one is already in progress, and the call then either waits for STATE_CONNECTED or
     * returns CONNECTING straight away.
     */
    override suspend fun connectWristband(data: WatchConnectionData, stateEmitter: MutableSharedFlow<WatchConnectionState>,waitForSuccessConnection: Boolean): WatchConnectionState {
        Log.d(TAG, "connectWristband, isConnected: ${getSdk().isConnected}, connecting: ${getSdk().isConnecting}, data: $data" )
        // Stored before any early return, so later callbacks emit into the caller's flow.
        connectionStateFlow = stateEmitter
        watchConnectionData = data
        val connectedWatch = getConnectedWatch()
        if(getSdk().isConnected && connectedWatch!=null) {
            val connectedState = WatchConnectionState(STATE_CONNECTED, connectedWatch)
            connectionStateFlow?.tryEmit(connectedState)
            return connectedState
        }
        val connectionDataMac = data.deviceMac ?: return WatchConnectionState(STATE_DISCONNECTED, null)
        // A connect already under way is not restarted; the call still waits for it or returns
        // CONNECTING.
        if(!getSdk().isConnecting) {
            try {
                getSdk().setNeedReconnect(true)
                getSdk().wristBand = WristBand(data.deviceName, connectionDataMac)
                getSdk().connect()
                sleepHandler.deviceName = data.deviceName
            } catch (e: Exception) {
                // A throwing connect is only logged, and the result then falls through to waiting
                // or CONNECTING, as for a started one.
                e.printStackTrace()
            }
        }
        return if(waitForSuccessConnection) {
            waitDeviceConnection()
        } else{
            WatchConnectionState(STATE_CONNECTING, getConnectedWatch())
        }

    }
    /**
     * Waits at most MAX_WATCH_CONNECTION_TIMEOUT for a STATE_CONNECTED state on
     * connectionStateFlow. onConnectWristbandState never emits CONNECTED itself; only
     * onHardwareInfoParsed does, so the wait ends after the type 0 reply. A shared flow never
     * completes, so firstOrNull returns only on a match or a timeout. A timeout or a null flow
     * yields DISCONNECTED with whatever getConnectedWatch returns then.
     */
    private suspend fun waitDeviceConnection(): WatchConnectionState {
        val waitConnectionState = withTimeoutOrNull(MAX_WATCH_CONNECTION_TIMEOUT) {
            return@withTimeoutOrNull  connectionStateFlow?.firstOrNull {
                it.state == STATE_CONNECTED
            }
        } ?: WatchConnectionState(STATE_DISCONNECTED, getConnectedWatch())
        Log.d(TAG, "waitDeviceConnection state: $waitConnectionState")
        return waitConnectionState
    }

    /**
     * disconnectWristband uses its waiting call and close uses the plain one;
     * onConnectWristbandState tells it when DISCONNECTED arrives.
     */
    private val disconnectAtria2Handler = Atria20DisconnectHandler()
    override suspend fun disconnectWristband() {
        disconnectAtria2Handler.disconnectWatchAndWait()
    }

    /**
     * Receives the SDK's connection state code. CONNECTED is held back: firmware information is
     * requested instead, and the connected state is emitted from onHardwareInfoParsed once the
     * type 0 reply is parsed, so listeners see it with hwRawInfo filled. Any other code is passed
     * on unchanged, and DISCONNECTED first notifies the disconnect handler.
     */
    @Suppress("unused")
    @MainThread
    fun onConnectWristbandState(state: Int) {
        Log.d(TAG, "onConnectWristbandState state: $state")
        // 1: connected, 3: disconnected
        if (state== STATE_CONNECTED) {
            sendCmd(getCmdSendImpl().firmwareInformation)
        } else {
            if(state==STATE_DISCONNECTED) {
                disconnectAtria2Handler.onWatchDisconnected()
            }
            connectionStateFlow?.tryEmit(WatchConnectionState(state, getConnectedWatch()))
        }
    }

    /**
     * Reported to listeners as a disconnection only; nothing here disconnects the link or informs
     * the disconnect handler.
     */
    @Suppress("unused")
    @MainThread
    fun onNoResponseFromBluetooth() {
        Log.d(TAG, "onNoResponseFromBluetooth")
        connectionStateFlow?.tryEmit(WatchConnectionState(STATE_DISCONNECTED, getConnectedWatch()))
    }

    override fun startHeartRealtime(): Flow<HeartRateRealtimeResult> {
        return flow {

        }
    }

    override fun stopHeartRealtime() {

    }

    /**
     * Created per sync by startSync with one replayed value and 50 extra buffered ones. stopSync
     * sets it to null, after which results are no longer emitted.
     */
    private var syncFlow: MutableSharedFlow<SyncData>? = null
    /**
     * Starts a sync only from IDLE; a call during a running sync returns the same flow, so callers
     * share one sync. Clearing the queue keeps earlier pending writes from going ahead of the sync
     * commands. Type 61 is requested, and its reply names the index table to fetch. The state
     * becomes REQUESTED, and a watchdog disconnects after MAX_SYNC_TIMEOUT unless some
     * setSyncState call cancels it first.
     */
    override fun startSync(): Flow<SyncData> {
        Log.d(TAG, "startSync:  $syncState")
        if(syncState == SYNC_STATE_IDLE) {
            syncProgress = 0
            syncFlow = MutableSharedFlow(1, 50, BufferOverflow.SUSPEND)
            BackgroundThreadManager.getInstance().clearQueue()
            sendCmd(getCmdSendImpl().hardwareFeatures)
            getCmdSendImpl().dailyHealthDataSwitch(true)
            getCmdSendImpl().getIndexTableAccordingType(AT20_DATA_TYPE_61)
            syncState = SYNC_STATE_REQUESTED
            handler.postDelayed(stopSyncAndDisconnectRunnable, MAX_SYNC_TIMEOUT)
        }
        return syncFlow!!
    }

    /**
     * Resets to IDLE, drops pending writes and calls stopSyncDetailData for types 60, 61 and 6b.
     * Once syncFlow is null, records that still arrive are stored but nothing is emitted.
     */
    override fun stopSync() {
        Log.d(TAG, "stopSync:  $syncState")
        // The watchdog and the completion timeouts of this sync go with it.
        setSyncState(SYNC_STATE_IDLE)
        handler.removeCallbacks(startSyncTimeOut)
        handler.removeCallbacks(run6BTimeOut)
        BackgroundThreadManager.getInstance().clearQueue()
        getCmdSendImpl().stopSyncDetailData(AT20_DATA_TYPE_60, AT20_DATA_TYPE_61, AT20_DATA_TYPE_6b)
        syncFlow = null
    }

    /**
     * Resets the sync state and disconnects the watch.
     */
    private val stopSyncAndDisconnectRunnable = Runnable {
        // Runs only if no setSyncState call (a 6b record, a 6a index table, completion or
        // stopSync) came within MAX_SYNC_TIMEOUT of startSync. It emits no completion and leaves
        // syncFlow set.
        syncState = SYNC_STATE_IDLE
        if (getSdk().wristBand!=null) {
            Log.d(TAG, "stopSyncAndDisconnectRunnable")
            val address = getSdk().wristBand.address
            // An empty or null address falls back to disconnecting the MTK link without an
            // address.
            if (address!=null && address!=""){
                getSdk().disconnect(address, false)
            }else {
                MTKBle.getInstance().disconnect()
            }
        }
    }

    /**
     * Completes the sync when no further data arrives in time.
     */
    private val startSyncTimeOut = Runnable {
        // Armed only by a type 60 packet and cancelled by each 6b record. It therefore ends a sync
        // whose daily totals arrive but no 6b data follows within MAX_SYNC_TIMEOUT.
        Log.d(TAG, "startSyncTimeOut Sync DONE")
        onSyncCompleted()
    }

    /**
     * Re-armed by each 6b record and each 6a packet, so it fires MAX_RUN_6B_TIMEOUT after the last
     * detail packet. It computes sleep from the RRI and health records gathered so far, emits the
     * result if there is any, and completes the sync. It ends either phase when the watch stops
     * before the end of a range.
     */
    private val run6BTimeOut = Runnable {
        Log.d(TAG, "run6BTimeOut over 6B")
        val results = sleepHandler.calculateSleepDataByDate(healthRriDataList, healthDataList, indexDate)
        if(results.isNotEmpty()) {
            syncFlow?.tryEmit(SleepDataList(results))
        }
        onSyncCompleted()
    }

    /**
     * Stops any sync, starts a disconnect without waiting, and clears connectionStateFlow so later
     * connection callbacks emit nowhere.
     */
    override fun close() {
        stopSync()
        stopHeartRealtime()
        disconnectAtria2Handler.disconnectWatch()
        connectionStateFlow = null
    }


    /**
     * Type -1 and types 2 and 3 never reach the watch, and other types are sent only when enabled.
     * The watch receives one joined string: for example, title "Hi" and text "there" become
     * "<appName>|Hi there".
     */
    override fun sendNotification(type: Byte, title: String, text: String) {
        if(type==(-1).toByte()){
            return
        }
        if (isNotificationForAppEnabled(type)) {
            val sdkType = mapWatchNotificationTypeToSdkType(type)
            if(sdkType==-1){
                return
            }
            val appName = AppNameUtils.getAppNameByNotificationType(type)
            val notifyTitle = "$appName|$title $text"
            getCmdSendImpl().writeAlertFontLibrary(context, sdkType, notifyTitle)
        }
    }

    /**
     * Reads storage only while no config is held. Once one is loaded or set, later storage changes
     * take effect only through setNotificationConfig.
     */
    private fun isNotificationForAppEnabled(type: Byte): Boolean {
        if (notificationsConfig == null) {
            notificationsConfig = storage.getNotificationsConfig()
        }
        val valueFromPreferences = notificationsConfig?.config?.get(type)
        if(valueFromPreferences!=null) return valueFromPreferences
        //notification can be disabled only explicitly from preferences
        return true
    }

    override fun findWatch() {
        //do nothing
    }

    override fun setNotificationConfig(config: NotificationsConfig) {
        this.notificationsConfig = config
    }
    override fun settingLongsite(longSiteModel: BandLongSiteModel) {
        TODO("Not yet implemented")
    }

    override fun settingHeartAlarm(on: Int, highHeart: Int, lowHeart: Int) {
        TODO("Not yet implemented")
    }

    override fun settingHeartMonitor(mode: Int, intervalTime: Int) {
        TODO("Not yet implemented")
    }

    /**
     * Writes nothing at once. It parks a command and requests the current settings; when a type 19
     * packet arrives, the command's lambda puts leftHand under INDX_DOMINANT_HAND in the array it
     * is given.
     */
    override fun setHand(leftHand: Boolean) {
        deviceSettingsCommand = SetSettingCommand(setSetting = {
            it.put(INDX_DOMINANT_HAND, leftHand)
        })
        sendCommandToGetWatchSettings()
    }
    /**
     * Parks a read command, requests settings and suspends in waitSetting for the value derived
     * from the type 19 settings: wearingManner 1 gives true, and any other value gives false. This
     * is the same rule createDefaultWatchSettingsArray uses for INDX_DOMINANT_HAND. A set or get
     * issued before the reply replaces this command.
     */
    override suspend fun getHand(): Boolean? {
        val getHandCommand = GetSettingCommand { settings ->
            return@GetSettingCommand settings.wearingManner==1
        }
        deviceSettingsCommand = getHandCommand
        sendCommandToGetWatchSettings()
        return getHandCommand.waitSetting()
    }

    /**
     * Uses the same parked read as getHand. unit 1 means imperial and tempUnit 1 means Fahrenheit;
     * any other value means the opposite.
     */
    override suspend fun getUnits(): Units? {
        val getUnitsCommand = GetSettingCommand { settings ->
            return@GetSettingCommand Units(isImperial = settings.unit==1, isFahrenheit = settings.tempUnit==1)
        }
        deviceSettingsCommand = getUnitsCommand
        sendCommandToGetWatchSettings()
        return getUnitsCommand.waitSetting()
    }

    /**
     * Imperial goes into the flag array under INDX_UNITS, while isFahrenheit is passed to the
     * command on its own, outside the array.
     */
    override fun setUnits(units: Units) {
        deviceSettingsCommand = SetSettingCommand(setSetting = {
            it.put(INDX_UNITS, units.isImperial)
        }, isFahrenheit = units.isFahrenheit)
        sendCommandToGetWatchSettings()
    }

    /**
     * The parked command runs only when a type 19 packet later reaches onSyncDataArrived.
     */
    private fun sendCommandToGetWatchSettings() {
        val deviceStateDate = getCmdSendImpl().deviceStateDate
        sendCmd(deviceStateDate)
    }

    fun setWatchTime() {
        val setTimeCommand = getCmdSendImpl().setTime()
        sendCmd(setTimeCommand)
    }

    // Returns -1 for notification types that are not sent to the watch
    private fun mapWatchNotificationTypeToSdkType(type: Byte): Int {
        // For example, type 4 maps to 2 and type 7 to 0; only type 1 keeps its own value.
        return when(type.toInt()) {
            1 -> 1
            2, 3 -> -1
            4 -> 2
            else -> 0
        }
    }

    fun setUserProfile(height: Int, weight: Int, gender: Boolean, age: Int, steps: Int = 100) {
        val cmd = getCmdSendImpl().setUserProfile(height, weight, gender, age, steps)
        sendCmd(cmd)
    }

    /**
     * Dates of the 6b tables requested in this sync, one entry per date. They are used to skip a
     * second table for the same date and are passed to the sleep calculation.
     */
    private val indexDate = ArrayList<Day>()
    /**
     * 6b ranges still waiting for their last record. Each entry is removed when the record with
     * its end seq arrives, and an empty list moves the sync to 6a.
     */
    private val data6BIndexList = ArrayList<DataIndex>()

    /**
     * Builds the full gesture and light command and queues it in order as write tasks of at most
     * 20 bytes. For example, 45 bytes give three tasks of 20, 20 and 5 bytes. brightTimeSeconds
     * falls back to 5 when the watch reports zero or less.
     */
    fun setWatchSettings(
        configArray: SparseBooleanArray,
        settings: IWDevSetting,
        brightTimeSeconds: Int = settings.backLightTime.run { if(this<=0) 5 else this },
        tempUnit: Int = settings.tempUnit
    ) {
        val bytes = MtkSendBluetoothCmdImpl.getInstance(context).setWristBandGestureAndLight(configArray, 0, 23, getLanguageType(), 0, 0, 0, 0, brightTimeSeconds, tempUnit, true)
        // the command is written in chunks of 20 bytes
        val number = if (bytes.size % 20 == 0) {
            bytes.size / 20
        } else {
            bytes.size / 20 + 1
        }

        for(i in 0 until number){
            val start = i*20
            var end = (i+1)*20
            // The last chunk is cut at the end of the array so copyOfRange stays in bounds.
            if(end>bytes.size){
                end = bytes.size
            }
            val data = bytes.copyOfRange(start, end)
            val writeDataTask = BleWriteDataTask(context, data)
            BackgroundThreadManager.getInstance().addTask(writeDataTask)
        }
    }

    /**
     * Copies the watch's current settings into flag form. LED flashing, background, disconnect
     * reminder and motion recognition are always off, and sleep and INDX_EIGHT are always on.
     * INDX_DAY_TIME_FORMAT is true when is24Hour is 0, and both the atrial fibrillation and the
     * scientific sleep flags follow healthSleep.
     */
    fun createDefaultWatchSettingsArray(settings: IWDevSetting): SparseBooleanArray {
        val updatedSettings = SparseBooleanArray()
        updatedSettings.put(INDX_LED_FLASHING, false)
        updatedSettings.put(INDX_GESTURE_RECOGNITIONS, settings.gesture==1)
        updatedSettings.put(INDX_UNITS, settings.unit==1)
        updatedSettings.put(INDX_DAY_TIME_FORMAT, settings.is24Hour==0)
        updatedSettings.put(INDX_SLEEP, true)
        updatedSettings.put(INDX_BACKGROUND, false)
        updatedSettings.put(INDX_LANGUAGE, settings.language==1)
        updatedSettings.put(INDX_DISCONNECT_REMINDER, false)
        updatedSettings.put(INDX_EIGHT, true)
        updatedSettings.put(INDX_AUTO_HEART_RATE, settings.autoHr==1)
        updatedSettings.put(INDX_AUTO_MOTION_RECOGNITION, false)
        updatedSettings.put(INDX_DOMINANT_HAND, settings.wearingManner==1)
        updatedSettings.put(INDX_AUTO_ATRIAL_FIBRILLATION, settings.healthSleep==1)
        updatedSettings.put(INDX_SCIENTIFIC_SLEEP, settings.healthSleep==1)
        return updatedSettings
    }

    @Suppress("ConstPropertyName")
    companion object {
        /**
         * Values that parseCtrl returns for a 6a or 6b packet: an index table of dated record
         * ranges, or one record.
         */
        private const val CTRL_INDEX_TABLE = 0
        private const val CTRL_DATA = 1


        /**
         * IDLE lets startSync begin. REQUESTED is the only state in which type 61 replies are
         * acted on. SYNCING is set once a 6b record or a 6a index table arrives.
         */
        private const val SYNC_STATE_IDLE = 0
        private const val SYNC_STATE_REQUESTED = 1
        private const val SYNC_STATE_SYNCING = 2

        /**
         * Used both for the disconnect watchdog after startSync and for the wait after daily
         * totals.
         */
        private const val MAX_SYNC_TIMEOUT = 15_000L


        /**
         * The longest gap allowed between 6a or 6b detail packets before the sync is closed with
         * what has arrived.
         */
        private const val MAX_RUN_6B_TIMEOUT = 10_000L



        /**
         * Progress updates closer together than this are not sent.
         */
        private const val MIN_SEND_PROGRESS_TIME_THRESHOLD = 1500L // ms
    }

    /**
     * Takes and clears the parked command before running it, so each command runs on one reply
     * only. A reply with nothing parked changes nothing. executeCommand receives the settings and
     * this adapter.
     */
    private fun onWatchSettingsParsed(settings: IWDevSetting) {
        deviceSettingsCommand?.let {
            deviceSettingsCommand = null
            it.executeCommand(settings, this)
        }
    }

    // Maps the system language to the language code of the watch
    private fun getLanguageType(): Int {
        val locale = Locale.getDefault()
        // Matches a substring of the uppercased language code, and the first match wins. For
        // example, "fr" becomes "FR" and gives 4; any language not listed gives 0.
        return when {
            locale.language.uppercase(Locale.ENGLISH).contains("IT") -> 2
            locale.language.uppercase(Locale.ENGLISH).contains("FR") -> 4
            locale.language.uppercase(Locale.ENGLISH).contains("DE") -> 5
            locale.language.uppercase(Locale.ENGLISH).contains("ES") -> 7
            locale.language.uppercase(Locale.ENGLISH).contains("RU") -> 8
            locale.language.uppercase(Locale.ENGLISH).contains("UK") -> 18
            else -> 0
        }
    }


    private var syncState: Int = SYNC_STATE_IDLE
    /**
     * syncProgressCount is the record total of the current phase's index table, reset when each
     * table is read. syncProgressCurrent counts the records received since that table.
     */
    private var syncProgressCurrent = 0
    private var syncProgressCount = 0
    /**
     * The last normalized percentage sent. startSync resets it, and sendSyncProgress emits only a
     * different value.
     */
    private var syncProgress = 0
    /**
     * Time of that send, used for the MIN_SEND_PROGRESS_TIME_THRESHOLD throttle.
     */
    private var syncProgressSentTime = 0L

    /**
     * The single entry point for every packet the watch pushes, keyed by data type, and empty
     * payloads are dropped. No type checks whether a sync runs, except type 61, which steers only
     * a sync that is still REQUESTED.
     */
    @Suppress("unused")
    @MainThread
    fun onSyncDataArrived(dataType: Int, data: String) {
        if (data.isEmpty()) return
        when (dataType) {
            AT20_DATA_TYPE_0
                -> {
                onHardwareInfoParsed(parser.parse0Data(data))
            }

            AT20_DATA_TYPE_6 -> parser.parse6Data(data)

            AT20_DATA_TYPE_19 -> onWatchSettingsParsed(parser.parse19Data(data))

            AT20_DATA_TYPE_40 -> {
                val keyCode = parser.parseKeyCode(data)
                // A hang-up key press on the watch ends the phone call.
                if (keyCode == AT20_KEY_CODE_PHONE_HANG_UP) {
                    PhoneUtils.hangUpPhone(context)
                }
            }

            /**
             * Daily total data
             */
            AT20_DATA_TYPE_60 -> {
                // Each daily-total packet restarts the completion timer, so a sync that never gets
                // 6b data still ends. The totals are emitted with progress 1, marked as daily
                // complete.
                val todayData = parser.parse60Data(data)
                handler.removeCallbacks(startSyncTimeOut)
                handler.postDelayed(startSyncTimeOut, MAX_SYNC_TIMEOUT)
                Log.d(TAG, "onSyncDataArrived DATA_TYPE_60 todayData: $todayData")
                syncFlow?.tryEmit(todayData)
                syncFlow?.tryEmit(SyncProgressData(1, PROGRESS_TYPE_SYNCING_HEALTH_DATA, PROGRESS_STATE_DAILY_SYNC_COMPLETED))
            }

            AT20_DATA_TYPE_6a -> {
                on6ACtrlParsed(parser.parseCtrl(data), data)
            }

            /**
             * Heart rate data
             * Blood pressure data
             * oxygen data
             * Temperature data
             */
            AT20_DATA_TYPE_6b -> {
                on6BCtrlParsed(parser.parseCtrl(data), data)
            }

            AT20_DATA_TYPE_61 -> {
                Log.d(TAG, "onSyncDataArrived AT20_DATA_TYPE_61 syncState: $syncState, data: $data")
                // Once a 6b record or a 6a table has moved the state to SYNCING, further type 61
                // replies are ignored.
                if (!isSyncRequested()) {
                    return
                }
                // The reply names the index table to fetch; any other ctrl value fetches nothing.
                when (parser.parseCtrl(data)) {
                    AT20_DATA_TYPE_6a -> {
                        //get index of data for 6a data type
                        getCmdSendImpl().getIndexTableAccordingType(AT20_DATA_TYPE_6a)
                    }

                    AT20_DATA_TYPE_6b -> {
                        //get index of data for 6b data type
                        getCmdSendImpl().getIndexTableAccordingType(AT20_DATA_TYPE_6b)
                    }
                }
            }
        }
    }
    private fun isSyncRequested(): Boolean {
        return syncState == SYNC_STATE_REQUESTED
    }
    /**
     * The first phase of detail sync. An index table lists dated record ranges: each range not yet
     * synced is requested and remembered, and its size is added to the progress total. Each record
     * is stored, timers are reset and progress moves on. When the last record of every range is
     * in, the sync moves to the 6a index table.
     */
    private fun on6BCtrlParsed(ctrlIndex: Int, data: String) {
        if(ctrlIndex== CTRL_INDEX_TABLE){
            Log.d(TAG, "on6BCtrlParsed CTRL_INDEX_TABLE")
            syncProgressCount = 0

            val indexTableList = parser.parse6BIndexTable(data)
            // A new table drops this sync's earlier 6b state, so indexDate and healthDataList,
            // which the sleep calculation also reads, hold only data from this table.
            indexDate.clear()
            data6BIndexList.clear()
            healthDataList.clear()
            // With no 6b data, the sync goes straight to the 6a phase.
            if(indexTableList.isEmpty()){
                getCmdSendImpl().getIndexTableAccordingType(AT20_DATA_TYPE_6a)
            } else{
                val lastSyncData = storage.getAtria20LastHealthSyncData()
                Log.d(TAG, "on6BCtrlParsed index table size: ${indexTableList.size}, lastHealthSyncData: $lastSyncData")
                for (table in indexTableList) {
                    Log.d(TAG, "on6BCtrlParsed indexTable: $table")
                    val date = Day(table.day, table.month, table.year)
                    // Only the first table entry for a date is used.
                    if (indexDate.contains(date)) {
                        continue
                    }
                    // Resumes from the last completed health sync: earlier dates are skipped, and
                    // on the same date the request starts after the stored seq. For example,
                    // stored seq 24 with end_index 25 skips the table, while end_index 40 requests
                    // 25 to 40.
                    if(lastSyncData!=null) {
                        if(date.isBefore(lastSyncData.date)) {
                            Log.d(TAG, "on6BCtrlParsed, ignore table date: $date")
                            continue
                        }
                        if(lastSyncData.date  == date) {
                            val startIndex = lastSyncData.seq + 1
                            Log.d(TAG, "on6BCtrlParsed, set start_index to $startIndex")
                            if(startIndex == table.end_index) {
                                continue
                            }
                            Log.d(TAG, "on6ACtrlParsed, set start_index to $startIndex")
                            table.start_index = startIndex
                        }
                    }
                    // Requests start_index to end_index, while the DataIndex stores end_index - 1
                    // as the seq that check6BSyncComplete waits for. For example, 10 and 25 wait
                    // for seq 24.
                    getCmdSendImpl().getDetailDataAsIndex(table.year, table.month, table.day, table.start_index, table.end_index, AT20_DATA_TYPE_6b)
                    val dataIndex = DataIndex(Day(table.day, table.month, table.year),
                        table.start_index, table.end_index - 1)
                    data6BIndexList.add(dataIndex)
                    indexDate.add(date)
                    // Range size for progress. When end_index is not above start_index, 4095 is
                    // added: start 4090 and end 5 give -4085 + 4095 = 10, and equal values count
                    // 4095.
                    var total: Int = (table.end_index - table.start_index)
                    if (total <= 0) {
                        total += 4095
                    }
                    syncProgressCount += total
                    syncProgressCurrent = 0
                }
                // Every table was already synced or a duplicate, so the 6a phase starts.
                if(data6BIndexList.isEmpty()){
                    getCmdSendImpl().getIndexTableAccordingType(AT20_DATA_TYPE_6a)
                }
                Log.d(TAG, "on6BCtrlParsed syncProgressCount: $syncProgressCount, syncProgressCurrent: $syncProgressCurrent")
            }
        }
        else if(ctrlIndex == CTRL_DATA){
            // A record that does not parse is ignored and resets no timer.
            val parseData = parser.parse6BData(data)
            if (parseData != null) {
                val healthData = parseData.healthData
                healthDataList.add(healthData)
                // Each record cancels the daily-totals timer, and from here on the detail gap
                // timer decides when the sync ends.
                handler.removeCallbacks(startSyncTimeOut)
                handler.removeCallbacks(run6BTimeOut)
                handler.postDelayed(run6BTimeOut, MAX_RUN_6B_TIMEOUT)
                // Also cancels the startSync watchdog.
                setSyncState(SYNC_STATE_SYNCING)
                syncProgressCurrent++
                sendSyncProgress(PROGRESS_TYPE_SYNCING_HEALTH_DATA)
                val date = Day(healthData.day, healthData.month, healthData.year)
                val all6BSyncComplete = check6BSyncComplete(date, healthData.seq)
                if (all6BSyncComplete) {
                    on6BSyncCompleted(date, healthData)//Data for calculating health
                }
            }
        }
    }
    /**
     * Every state change cancels the disconnect watchdog from startSync, including a change back
     * to IDLE.
     */
    private fun setSyncState(newState: Int) {
        handler.removeCallbacks(stopSyncAndDisconnectRunnable)
        syncState = newState
    }
    /**
     * RRI records from the 6a phase, used only by the sleep calculation.
     */
    private val healthRriDataList = ArrayList<HealthRriData>()
    /**
     * The 6b records of this sync. They are kept through the 6a phase because the sleep
     * calculation reads them, and convertAndEmit6BData reads them per date.
     */
    private val healthDataList = ArrayList<HealthData>()
    private val sleepHandler = SleepHandler(context)

    /**
     * The second phase, which mirrors on6BCtrlParsed for RRI records with 2047 as the wrap step.
     * It ends the sync in one of three ways: through on6ASyncCompleted when the last record of
     * every range arrives, at once when there is nothing to request, or through run6BTimeOut when
     * records stop.
     */
    private fun on6ACtrlParsed(ctrlIndex: Int, data: String) {
        if (ctrlIndex == CTRL_INDEX_TABLE) {
            Log.d(TAG, "on6ACtrlParsed CTRL_INDEX_TABLE")
            //index table
            val indexTableList = parser.parse6AIndexTable(data)
            data6AIndexList.clear()
            healthRriDataList.clear()
            syncProgressCount = 0
            // The state becomes SYNCING here, which cancels the watchdog even when the 6b phase
            // produced no record.
            setSyncState(SYNC_STATE_SYNCING)
            if (indexTableList.isEmpty()) {
                //no 6a data
                val results = sleepHandler.calculateSleepDataByDate(healthRriDataList, healthDataList, indexDate)
                Log.d(TAG, "on6ACtrlParsed: parse DATA_TYPE_6a over")
                if(results.isNotEmpty()) {
                    syncFlow?.tryEmit(SleepDataList(results))
                }
                onSyncCompleted()
            } else {
                val lastSleepSyncDate = storage.getAtria20LastSleepSyncData()
                Log.d(TAG, "on6ACtrlParsed index table size: ${indexTableList.size}, lastSleepSyncDate: $lastSleepSyncDate")
                for (table in indexTableList) {
                    val date = Day(table.day, table.month, table.year)
                    // Same resume rule as for 6b, using the last completed sleep sync.
                    val isSyncedAlready = if(lastSleepSyncDate!=null){
                        if(date.isBefore(lastSleepSyncDate.date)) {
                            true
                        } else if(lastSleepSyncDate.date == date) {
                            val lastSyncIndexPlus = lastSleepSyncDate.seq + 1
                            if(lastSyncIndexPlus == table.end_index) {
                                true
                            }else {
                                Log.d(TAG, "on6ACtrlParsed, set start_index to $lastSyncIndexPlus")
                                table.start_index = lastSyncIndexPlus
                                false
                            }
                        } else {
                            false
                        }
                    }else {
                        false
                    }
                    Log.d(TAG, "on6ACtrlParsed indexTable: $table, isSyncedAlready: $isSyncedAlready")
                    if(isSyncedAlready) continue
                    getCmdSendImpl().getDetailDataAsIndex(
                        table.year,
                        table.month,
                        table.day,
                        table.start_index,
                        table.end_index,
                        AT20_DATA_TYPE_6a
                    )
                    val dataIndex = DataIndex(Day(table.day, table.month, table.year),
                        table.start_index, table.end_index - 1)
                    data6AIndexList.add(dataIndex)
                    // For example, start 2040 and end 3 give -2037 + 2047 = 10.
                    var total: Int = (table.end_index - table.start_index)
                    if (total <= 0) {
                        total += 2047
                    }
                    syncProgressCount += total
                    syncProgressCurrent = 0
                }
                // There is nothing new to fetch, so the sync ends without a sleep calculation.
                if(data6AIndexList.isEmpty()){
                    onSyncCompleted()
                }
            }
        } else if (ctrlIndex == CTRL_DATA) {
            // Each 6a packet, parsed or not, restarts the gap timer.
            handler.removeCallbacks(run6BTimeOut)
            handler.postDelayed(run6BTimeOut, MAX_RUN_6B_TIMEOUT)
            //index data
            val parseData = parser.parse6AData(data)
            if (parseData != null) {
                val rriData = parseData.rriData
                healthRriDataList.add(rriData)
                syncProgressCurrent++
                sendSyncProgress(PROGRESS_TYPE_SYNCING_SCIENTIFIC_SLEEP)

                val date = Day(rriData.day, rriData.month, rriData.year)
                check6ASyncComplete(date, rriData.seq) //Data for calculating sleep
            }
        }
    }

    /**
     * 6a ranges still waiting for their last record; emptying this list triggers the sleep
     * calculation.
     */
    private val data6AIndexList = ArrayList<DataIndex>()

    /**
     * Sends throttled, deduplicated progress. Nothing is sent before an index table has set a
     * total, within MIN_SEND_PROGRESS_TIME_THRESHOLD of the last send, or when the value has not
     * changed. Health records fill 0 to 50 and sleep records 50 upward, capped at 99. For example,
     * 60 of 80 sleep records give 75 / 2 + 50 = 87.
     */
    private fun sendSyncProgress(syncProgressType: Int) {
        if (syncProgressCount == 0) {
            return
        }
        if (System.currentTimeMillis() - syncProgressSentTime > MIN_SEND_PROGRESS_TIME_THRESHOLD) {
            val newProgress = syncProgressCurrent * 100 / syncProgressCount
            val normalizedProgress = convertToGeneralProgress(
                newProgress,
                syncProgressType
            )
            if (normalizedProgress != syncProgress) {
                syncProgress = normalizedProgress
                syncProgressSentTime = System.currentTimeMillis()
                syncFlow?.tryEmit(
                    SyncProgressData(
                        normalizedProgress.coerceAtMost(99), syncProgressType
                    )
                )
            }
        }
    }

    /**
     * Integer halving drops the remainder, so 25 % of the health records gives 12.
     */
    private fun convertToGeneralProgress(realProgress: Int, syncProgressType: Int): Int {
        return when(syncProgressType){
            PROGRESS_TYPE_SYNCING_HEALTH_DATA -> 0
            PROGRESS_TYPE_SYNCING_SCIENTIFIC_SLEEP -> 50
            else -> 0
        } + (realProgress) / 2 //50% for data and 50% for calculation of sleep
    }

    /**
     * Looks for the range that ends at this record. A matched range's date is converted and
     * emitted at once, and the phase counts as complete when the list becomes empty. A list that
     * is already empty on entry also returns true.
     */
    private fun check6BSyncComplete(date: Day, seq: Int): Boolean {
        var isComplete = data6BIndexList.isEmpty()
        for (i in data6BIndexList.indices.reversed()) {
            val index = data6BIndexList[i]
            if (date == index.date && seq == index.end) {
                //already the last index
                Log.d(TAG, "check6BSyncComplete over 1")
                data6BIndexList.removeAt(i)
                if (data6BIndexList.isEmpty()) {
                    Log.d(TAG, "check6BSyncComplete is over 2")
                    // The 6a index table is requested before the last date's data is converted and
                    // emitted.
                    getCmdSendImpl().getIndexTableAccordingType(AT20_DATA_TYPE_6a)
                    isComplete = true
                }
                convertAndEmit6BData(date)

                break
            }
        }
        return isComplete
    }

    /**
     * Unlike the 6b check, this loop does not stop at a match and emits nothing per date. Only
     * when the last range is removed is the gap timer cancelled and sleep computed.
     */
    private fun check6ASyncComplete(date: Day, seq: Int) {
        for (i in data6AIndexList.indices.reversed()) {
            val index = data6AIndexList[i]
            if (date == index.date && seq == index.end) {
                //already the last index
                data6AIndexList.removeAt(i)
                if (data6AIndexList.isEmpty()) {
                    Log.d(TAG, "check6ASyncComplete over 3, Data for calculating sleep retrieved")
                    handler.removeCallbacks(run6BTimeOut)
                    on6ASyncCompleted(date, seq) // Data for calculating sleep
                }
            }
        }
    }
    /**
     * Turns one date's health records, in the order of getSortedHealthDataByDate, into six lists
     * and emits all six, including empty ones. The previous day's records go to SportConverter
     * along with the date. Each record's time is its date at its hour, minute and second in the
     * default time zone, with milliseconds set to zero.
     */
    private fun convertAndEmit6BData(date: Day) {
        val heartRateList = arrayListOf<HeartRateItem>()
        val stepList = arrayListOf<StepData>()
        val temperatureList = arrayListOf<TemperatureData>()
        val oxygenList = arrayListOf<OxygenData>()
        val bloodPressureList = arrayListOf<BloodPressureData>()
        val healthData = getSortedHealthDataByDate(date)
        Log.d(TAG, "convert6BData healthData.size: ${healthData.size}")

        val dateUtil = DateUtil(date.year, date.month, date.day)
        dateUtil.addDay(-1)
        val prevDay = Day(dateUtil.day, dateUtil.month, dateUtil.year)
        val prevDayHealthData = getSortedHealthDataByDate(prevDay)
        val sportConverter = SportConverter(date, prevDayHealthData)

        val calendar = Calendar.getInstance()
        for (data in healthData) {
            val currentDate = DateUtil(data.year, data.month, data.day)
            calendar.timeInMillis = currentDate.timestamp
            calendar.set(Calendar.HOUR_OF_DAY, data.hour)
            calendar.set(Calendar.MINUTE, data.min)
            calendar.set(Calendar.SECOND, data.second)
            calendar.set(Calendar.MILLISECOND, 0)
            val timestampMillis = calendar.timeInMillis
            // Heart rates outside 1 to 247 bpm are left out.
            if (data.avg_bpm in 1..247) {
                heartRateList.add(HeartRateItem(data.avg_bpm, timestampMillis))
            }
            val stepCount = data.step
            val distanceCentimeters = data.distance.mToCm()
            // A record counts if steps, calories or distance is above zero. Distance is converted
            // with mToCm and calories with kiloToUnit.
            if (stepCount > 0 || data.calorie > 0 || data.distance > 0) {
                val step = StepData(
                    data.calorie.kiloToUnit(),
                    distanceCentimeters,
                    stepCount,
                    timestampMillis
                )
                stepList.add(step)
            }

            sportConverter.handleHealthData(data)
            if (data.spo2 > 0) {
                oxygenList.add(OxygenData(data.spo2, timestampMillis))
            }
            //not to add too much data points, add temperature only once per 5 minutes
            val doAddTemperature = timestampMillis - lastEmittedTemperatureMillis > 300_000
            if (data.temperDef > 0 && doAddTemperature) {
                // Raw values are scaled by 0.01; for example, 3650 becomes 36.5.
                val temperature = TemperatureData(data.temperDef * 0.01f, data.temperBody * 0.01f, timestampMillis
                )
                // This field lasts across dates and syncs, so the five-minute spacing counts from
                // the last temperature emitted by any earlier call.
                lastEmittedTemperatureMillis = timestampMillis
                temperatureList.add(temperature)
            }
            // A reading is kept when either pressure is above zero.
            if (data.dbp > 0 || data.sbp > 0) {
                val bloodPressure = BloodPressureData(data.dbp, data.sbp, timestampMillis)
                bloodPressureList.add(bloodPressure)
            }

        }
        Log.d(TAG, "convert6BData sport data result size: ${sportConverter.result.size}")
        syncFlow?.tryEmit(HeartRateDataList(heartRateList))
        syncFlow?.tryEmit(StepDataList(stepList))
        syncFlow?.tryEmit(SportDataList(sportConverter.result))
        syncFlow?.tryEmit(TemperatureDataList(temperatureList))
        syncFlow?.tryEmit(OxygenDataList(oxygenList))
        syncFlow?.tryEmit(BloodPressureDataList(bloodPressureList))


    }

    /**
     * Filters one date and sorts by minute of day, then by seq. When minutes tie and one seq is
     * above 1440 while the other is below, the order flips so the higher seq comes first: seq 1441
     * sorts before seq 3. A seq of exactly 1440 never triggers the flip.
     */
    private fun getSortedHealthDataByDate(date: Day): List<HealthData> {
        if(healthDataList.isEmpty()) return emptyList()
        val currentData =  healthDataList
            .filter { date == Day(it.day, it.month, it.year) }
            .toMutableList()
        currentData.sortWith(Comparator<HealthData> { o1, o2 ->
            if (o1.minOfDay == o2.minOfDay) {
                if (Math.max(
                        o1.seq,
                        o2.seq
                    ) > 1440 && Math.min(o1.seq, o2.seq) < 1440
                ) {
                    return@Comparator (o1.seq - o2.seq) * -1
                }
                o1.seq - o2.seq
            } else {
                o1.minOfDay - o2.minOfDay
            }
        })
        return currentData
    }

    /**
     * Marks progress 50 and saves the date and seq of the last record, so the next health sync
     * resumes after it.
     */
    private fun on6BSyncCompleted(date: Day, healthData: HealthData) {
        Log.d(TAG, "Health Data sync completed, 6BDataSyncCompleted, date: $date, seq: ${healthData.seq}")
        syncFlow?.tryEmit(SyncProgressData(50, PROGRESS_TYPE_SYNCING_HEALTH_DATA, PROGRESS_STATE_HEALTH_DATA_SYNC_COMPLETED))
        storage.saveAtria20LastHealthSyncData(LastSyncData(date, healthData.seq))
    }

    private var lastEmittedTemperatureMillis = 0L
    /**
     * Computes sleep from all RRI and health records of this sync, saves the resume point for the
     * next sleep sync, and completes the sync.
     */
    private fun on6ASyncCompleted(date: Day, seq: Int) {
        Log.d(TAG, "on6ASyncCompleted, date: $date, seq: $seq")
        val results = sleepHandler.calculateSleepDataByDate(healthRriDataList, healthDataList, indexDate)
        if(results.isNotEmpty()) {
            syncFlow?.tryEmit(SleepDataList(results))
        }
        syncFlow?.tryEmit(SyncProgressData(99, PROGRESS_TYPE_SYNCING_SCIENTIFIC_SLEEP, PROGRESS_STATE_SLEEP_SYNC_COMPLETED))
        storage.saveAtria20LastSleepSyncData(LastSyncData(date, seq))
        onSyncCompleted()
    }

    /**
     * The common end of several sync paths. Both timers are cancelled, the state returns to IDLE
     * so startSync can run again, and a completion event is emitted; syncFlow itself stays set.
     */
    private fun onSyncCompleted() {
        Log.d(TAG, "onSyncCompleted")
        handler.removeCallbacks(startSyncTimeOut)
        handler.removeCallbacks(run6BTimeOut)
        setSyncState(SYNC_STATE_IDLE)
        syncFlow?.tryEmit(SyncProgressData.syncCompleted())
    }

    /**
     * Completes the connection begun in onConnectWristbandState. The device info is stored, and
     * the watch is recorded with that info as JSON in hwRawInfo and an empty serial number. This
     * happens before CONNECTED is emitted, so getConnectedWatch already carries the info.
     */
    private fun onHardwareInfoParsed(hardwareInfo: Atria2DeviceInfo) {
        this.watchDeviceInfo = hardwareInfo
        val hwRawInfo = hardwareInfo.toJson()
        val address = getSdk().wristBand.address
        val name = getSdk().wristBand.name
        val rssi = getSdk().wristBand.rssi
        val serialNumber = ""
        setLastConnectedDevice(Watch(address, name,rssi,serialNumber,hwRawInfo))
        if (connectionStateFlow != null) {
            connectionStateFlow?.tryEmit(WatchConnectionState(STATE_CONNECTED, getConnectedWatch()))
        }
    }
    /**
     * Queues the bytes on the SDK's background write queue instead of writing them directly, so
     * clearQueue in startSync and stopSync can drop them.
     */
    @MainThread
    private fun sendCmd(bytes: ByteArray) {
        BackgroundThreadManager.getInstance()
            .addWriteData(context, bytes)
    }

    override fun isWatchSupported(watchName: String): Boolean {
        return isAtria20Watch(watchName)
    }


}
