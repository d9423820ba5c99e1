/*
 * Connects a QN Bluetooth scale SDK to the app's ScaleInteractor. It connects and disconnects a
 * scale by address, turns SDK listener callbacks into numeric status and state codes, and forwards
 * live weights and body measurements. Connection state lives in isConnected, isOnConnecting and
 * disconnectByUser: the connection listener sets these flags, and connect, syncUnit, updateAppMode
 * and onDisconnected read them. A unit or app-mode change is applied by disconnecting the last
 * saved scale and connecting it again once the disconnect reports OK. Both listeners are
 * registered in init and again in bindActivity, and unbindActivity removes them.
 */
package com.dorletra.adapters

import android.app.Activity
import android.content.Context
import android.util.Log

import com.dorletra.base.BaseScaleAdapter
import com.dorletra.entity.FTUser
import com.dorletra.helper.TAG
import com.dorletra.interactor.ScaleInteractor
import com.dorletra.scanner.DaraScanner
import com.dorletra.storage.ScaleStorage
import com.qingniu.qnble.utils.QNLogUtils
import com.qn.device.constant.CheckStatus
import com.qn.device.listener.QNBleConnectionChangeListener
import com.qn.device.listener.QNScaleDataListener
import com.qn.device.out.QNBleApi
import com.qn.device.out.QNBleDevice
import com.qn.device.out.QNScaleData
import com.qn.device.out.QNScaleStoreData
import com.qn.device.out.QNUser

import java.util.Date

class Dara2Adapter(
    private var context: Context,
    private var scaleInteractor: ScaleInteractor?,
    private val scanner: DaraScanner,
    private var user: FTUser?
) : BaseScaleAdapter {

    private var scaleStorage: ScaleStorage

    /**
     * Set before any disconnect this adapter starts, and cleared only in onConnected; while it is
     * true, onDisconnected does not reconnect on its own.
     */
    private var disconnectByUser: Boolean = false

    private var isConnected: Boolean = false

    /**
     * Set by onConnecting and cleared by onConnected or onConnectError; while it is true, connect,
     * syncUnit and updateAppMode do nothing.
     */
    private var isOnConnecting: Boolean = false

    /**
     * Last live weight forwarded; each final reading resets it to 0.0, so the next live weight is
     * always sent.
     */
    private var prevWeight: Double = 0.0

    /**
     * Holds the time of the first final reading and is not changed after that.
     */
    private var weighTime: Long = 0

    /**
     * Status codes passed to onGetSettingStatus for every final reading, in the order unstable,
     * stable, measuring started.
     */
    private val STABLE_WEIGHT = 26
    private val UNSTABLE_WEIGHT = 27
    private val ANDROID_MEASURING_STARTED = 29

    private lateinit var scaleApi: QNBleApi

    /**
     * Seeded from the SDK config in init and updated only after a config save succeeds.
     */
    private var units = 0

    /**
     * Scanning is stopped before the connect request, which uses the current user profile. A
     * non-OK result from the request reports the connection as lost, while success arrives later
     * through connectionChangeListener. When the device cannot be built, or a connection is
     * already up or in progress, only an error is logged.
     */
    override fun connect(address: String?, name: String?) {
        val device: QNBleDevice? = scaleApi.buildFlutterDevice(address, name)
        if (device == null || isConnected || isOnConnecting) {
            Log.e(TAG, "Device is null")
        } else {
            scanner.stopScan()
            scaleApi.connectDevice(device, buildQNUser()) { code, msg ->
                Log.d(TAG, "Connect $msg and code $code")
                if (code != CheckStatus.OK.code) scaleInteractor?.onConnectionChange(false)
            }
        }
    }

    /**
     * The disconnect is marked as user-made so that onDisconnected will not reconnect. It targets
     * the MAC saved on the last successful connection; with none saved, only a log line is
     * written. State 0 is reported on an OK result.
     */
    override fun disconnect() {
        scaleInteractor?.onGetSettingStatus(22)
        val mac = scaleStorage.lastConnectedScaleMac
        disconnectByUser = true
        if (mac != null) {
            scaleApi.disconnectDevice(mac) { code, msg ->
                Log.d(TAG, "Disconnect $msg")
                if (code == CheckStatus.OK.code) scaleInteractor?.onStateChanged(mac, 0)
            }
        } else Log.d(TAG, "Disconnect $")
    }

    /**
     * Sex code 1 maps to "male" and any other value to "female". Height, dateOfBirth (read as
     * epoch milliseconds by Date) and appMode go to the SDK under user id "1". Returns null when
     * no user is set, so the connection is made without a profile.
     */
    internal fun buildQNUser(): QNUser? {
        if (user != null) {
            val sex = if (user!!.sex == 1) "male" else "female"
            return QNBleApi.getInstance(context)
                .buildUser("1", user!!.height, sex, Date(user!!.dateOfBirth), user!!.appMode) { _, _ -> }
        }
        return null

    }

    private fun detach() {
        scaleApi.setDataListener(null)
        scaleApi.setBleConnectionChangeListener(null)
    }

    /**
     * Swaps in the application context and reattaches both listeners, which detach clears.
     */
    override fun bindActivity(activity: Activity) {
        context = activity.applicationContext
        scaleApi.setDataListener(dataListener)
        scaleApi.setBleConnectionChangeListener(connectionChangeListener)
    }

    override fun unbindActivity() {
        detach()
    }

    override fun isConnected(): Boolean {
        return isConnected
    }

    /**
     * Nothing happens when the unit is unchanged or a connection is in progress. The new unit is
     * stored and the scale reconnected only after the save reports OK, so after a failed save
     * units keeps its old value and a repeat call tries again.
     */
    fun syncUnit(units: Int) {
        if (this.units == units || isOnConnecting)
            return; //no need to update

        var scaleApiConfig = scaleApi.config
        scaleApiConfig.setUnit(units)
        scaleApi.config.save { code, _ ->
            if (code == CheckStatus.OK.code) {
                this.units = units
                reconnect()
            }
        }
    }

    /**
     * Requires a non-null user. The new mode reaches the scale on reconnect through buildQNUser.
     */
    fun updateAppMode(appMode: Int) {
        if (user!!.appMode != appMode && !isOnConnecting) {
            user!!.appMode = appMode
            reconnect()
        }
    }

    /**
     * disconnectByUser is set first so onDisconnected does not start a second connection; connect
     * runs only when the disconnect returns OK. Does nothing when no MAC is saved.
     */
    private fun reconnect() {
        val mac = scaleStorage.lastConnectedScaleMac
        if (mac != null) {
            disconnectByUser = true
            scaleApi.disconnectDevice(mac) { code, msg ->
                if (code == CheckStatus.OK.code) connect(
                    scaleStorage.lastConnectedScaleMac,
                    scaleStorage.lastConnectedScaleName
                )
                Log.d(TAG, "Reconnect $msg")
            }
        }
    }

    private val dataListener = object : QNScaleDataListener {

        // Only changed weights are forwarded, scaled by 10, so 72.5 is sent as 725.0.
        override fun onGetUnsteadyWeight(device: QNBleDevice?, weight: Double) {
            if (prevWeight != weight) {
                prevWeight = weight
                scaleInteractor?.onGetRealTimeWeight(weight * 10)
            }
        }

        // For a null result, or one where more than 20 items equal 0.0, code 21 is sent. Otherwise
        // code 20 is sent, then the measurement. For example, 21 zero-valued items give 21, and 20
        // zero-valued items give 20.
        override fun onGetScaleData(device: QNBleDevice?, scaleData: QNScaleData?) {
            Log.d(TAG, "onGetScaleData")
            scaleInteractor?.onGetSettingStatus(UNSTABLE_WEIGHT)
            scaleInteractor?.onGetSettingStatus(STABLE_WEIGHT)
            scaleInteractor?.onGetSettingStatus(ANDROID_MEASURING_STARTED)
            prevWeight = 0.0
            val currentTime = System.currentTimeMillis()
            if (weighTime == 0L)
                weighTime = currentTime

            //Check if data is null, if so return error
            if (scaleData == null) {
                scaleInteractor?.onGetSettingStatus(21)
            } else {
                val allItem = scaleData.allItem
                var countItems = 0
                for (item in allItem) {
                    if (item.value == 0.0) {
                        countItems++
                    }
                }

                //Final weight data
                if (countItems > 20) {
                    scaleInteractor?.onGetSettingStatus(21)
                } else {
                    scaleInteractor?.onGetSettingStatus(20)
                    scaleInteractor?.onGetDara2BodyMeasurement(scaleData)
                }
            }
        }

        // Stored records are sent between status 17 and 18, each converted to scale data; a null
        // list still produces both codes.
        override fun onGetStoredScale(device: QNBleDevice?, storeList: List<QNScaleStoreData>?) {

            Log.d(TAG, "onGetStoredScale")
            scaleInteractor?.onGetSettingStatus(17)
            if (storeList != null) {
                storeList.forEach {
                    scaleInteractor?.onGetDara2BodyMeasurement(it.generateScaleData())
                }
            }
            scaleInteractor?.onGetSettingStatus(18)
        }

        override fun onGetElectric(device: QNBleDevice?, electric: Int) {
            Log.d(TAG, "onGetElectric")
        }

        //Scale state event
        override fun onScaleStateChange(device: QNBleDevice?, scaleState: Int) {
            Log.d(TAG, "onScaleStateChange")
        }

        //Scale event
        override fun onScaleEventChange(device: QNBleDevice?, scaleEvent: Int) {
            Log.d(TAG, "onScaleEventChange")
        }
    }

    private val connectionChangeListener = object : QNBleConnectionChangeListener {
        override fun onConnecting(device: QNBleDevice) {
            isOnConnecting = true
            scaleInteractor?.onStateChanged(device.mac, 4)
            Log.d(TAG, "2 = connecting")
        }

        // The name and MAC are saved so that disconnect, reconnect and syncUnit can find this
        // scale later. States 1, 2 and 3 are then reported in that order before the adapter is
        // marked connected.
        override fun onConnected(device: QNBleDevice) {
            disconnectByUser = false
            isOnConnecting = false
            scaleStorage.saveLastConnectedScale(device.name, device.mac)
            Log.d(TAG, "1 = connected")
            scaleInteractor?.onStateChanged(device.mac, 1)
            scaleInteractor?.onStateChanged(device.mac, 2)
            scaleInteractor?.onStateChanged(device.mac, 3)

            isConnected = true
            scaleInteractor?.onConnectionChange(true)
        }

        // isConnected is already false during disconnecting, before onDisconnected arrives.
        override fun onDisconnecting(device: QNBleDevice) {
            isConnected = false
            Log.d(TAG, "3 = disconnecting")
        }

        // An unplanned disconnect starts an immediate connection to the same device, and a failure
        // there is only logged. After a user disconnect, disconnectByUser stays true until the
        // next onConnected.
        override fun onDisconnected(device: QNBleDevice) {
            Log.d(TAG, "0 = disconnected")
            scaleInteractor?.onStateChanged(device.mac, 0)

            if (!disconnectByUser) {
                scaleApi.connectDevice(device, buildQNUser()) { code, msg ->
                    Log.d(
                        TAG,
                        "Connect $msg and code $code"
                    )
                }
            }
        }

        // Clearing the connecting flag lets later connect, syncUnit and updateAppMode calls
        // proceed.
        override fun onConnectError(device: QNBleDevice, errorCode: Int) {
            isOnConnecting = false
            scaleInteractor?.onStateChanged(device.mac, 0)
            scaleInteractor?.onConnectionChange(false)
            Log.d(TAG, "0 = disconnected with error code $errorCode")
        }

        override fun onServiceSearchComplete(device: QNBleDevice) {
        }
    }

    /**
     * Runs after the property initializers above, so both listener objects already exist when they
     * are registered here. It also turns off SDK logging and takes the starting unit from the SDK
     * config.
     */
    init {
        scaleStorage = ScaleStorage(context)
        QNLogUtils.setLogEnable(false)
        scaleApi = QNBleApi.getInstance(context)
        scaleApi.setDataListener(dataListener)
        scaleApi.setBleConnectionChangeListener(connectionChangeListener)
        val scaleApiConfig = scaleApi.config
        units = scaleApiConfig.unit
    }

}
