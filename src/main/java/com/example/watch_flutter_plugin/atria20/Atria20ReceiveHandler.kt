/*
 * Bridges the wristband SDK's callbacks to the Atria20Adapter held in this singleton, forwarding
 * connection state, missing-response notices and synced data. When the SDK reports Bluetooth init,
 * a main-looper Handler arms a disconnect watchdog and, after a short delay, reports the watch as
 * connected and pushes time and user profile to it. Data arrival cancels the watchdog, so the link
 * is dropped only if no data comes within the watchdog window. The adapter must be set through
 * setAtria20Adapter before callbacks arrive, otherwise each forwarding call is skipped.
 */
package com.example.watch_flutter_plugin.atria20

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.example.watch_flutter_plugin.models.WatchConnectionState.Companion.STATE_CONNECTED
import com.example.watch_flutter_plugin.models.WatchConnectionState.Companion.STATE_DISCONNECTED
import com.example.watch_flutter_plugin.utils.getTAG
import com.zeroner.blemidautumn.bean.WristBand
import com.zeroner.blemidautumn.bluetooth.IDataReceiveHandler
import com.zeroner.blemidautumn.bluetooth.impl.MTKBle

object Atria20ReceiveHandler : IDataReceiveHandler {
    /**
     * Nullable; every callback reaches it through ?. or let/run, so with no adapter set,
     * forwarding does nothing.
     */
    private var atria20Adapter: Atria20Adapter? = null

    private const val TIMEOUT_BEFORE_SENDING_CONNECTION_SUCCESS = 500L
    /**
     * Watchdog window in milliseconds, armed in onBluetoothInit and cleared by onDataArrived.
     */
    private const val MAX_DISCONNECT_TIMEOUT = 9000L

    /**
     * Bound to the main looper, so both delayed runnables run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    // Disconnects the wristband when no data arrives within MAX_DISCONNECT_TIMEOUT
    private val disconnectRunnable = object : Runnable {
        override fun run() {
            if (MTKBle.getInstance().wristBand != null) {
                val address = MTKBle.getInstance().wristBand.address
                // A null or blank address falls back to the SDK's argument-less disconnect.
                if (address != null && address != "") {
                    MTKBle.getInstance().disconnect(address, false)
                    Log.d(getTAG(Atria20ReceiveHandler), "run time out:  disconnect 1")
                }
                else{
                    Log.d(getTAG(Atria20ReceiveHandler), "run time out:  disconnect 2")
                    MTKBle.getInstance().disconnect()
                }
            }
        }
    }

    fun setAtria20Adapter(atria20Adapter: Atria20Adapter?) {
        this.atria20Adapter = atria20Adapter
    }

    fun getAtria20Adapter(): Atria20Adapter? {
        return this.atria20Adapter
    }

    override fun onBluetoothInit() {
        Log.i(getTAG(this), "onBluetoothInit atria20Adapter: $atria20Adapter ")

        // Removing first keeps repeated init callbacks from stacking several watchdogs; the 9000
        // ms countdown restarts from this call.
        handler.removeCallbacks(disconnectRunnable)
        handler.postDelayed(disconnectRunnable, MAX_DISCONNECT_TIMEOUT)
        // A fresh runnable is posted each time, so removeCallbacks(disconnectRunnable) does not
        // cancel this one.
        handler.postDelayed(object : Runnable {
            override fun run() {
                initConnected()
            }
        }, TIMEOUT_BEFORE_SENDING_CONNECTION_SUCCESS)
    }

    private fun initConnected() {
        atria20Adapter?.let {
            it.onConnectWristbandState(STATE_CONNECTED)
            it.setWatchTime()
            val watchConnectionData = it.watchConnectionData
            // Profile is sent only when connection data is present; height and weight are
            // truncated to Int.
            if (watchConnectionData != null) {
                it.setUserProfile(
                    watchConnectionData.height.toInt(), watchConnectionData.weight.toInt(),
                    watchConnectionData.gender, watchConnectionData.age
                )
            }
        }
    }

    override fun onCommonSend(bytes: ByteArray) {
        Log.i(getTAG(this), "onCommonSend: $bytes")
    }

    override fun onBluetoothError() {
        Log.e(getTAG(this), "onBluetoothError: ")
    }

    override fun onPreConnect() {
        Log.i(getTAG(this), "onPreConnect: ")
    }

    override fun noCallback() {
        Log.d(getTAG(this), "noCallback: ")
        atria20Adapter?.let {
            it.onNoResponseFromBluetooth()
        }
    }

    override fun connectStatue(connected: Boolean) {
        Log.i(getTAG(this), "connectStatue: $connected")
        atria20Adapter?.run {
            // Only a false status is forwarded; the connected state is reported by initConnected
            // instead.
            if (!connected)
            {
                this.onConnectWristbandState(STATE_DISCONNECTED)
            }
        }
    }

    override fun onConnectionStateChanged(status: Int, newState: Int) {
        Log.i(getTAG(this), "onConnectionStateChanged: $status  $newState")
    }

    override fun onDiscoverCharacter(uuid: String?) {
        Log.i(getTAG(this), "onDiscoverCharacter: $uuid")
    }

    override fun onDiscoverService(uuid: String?) {
        Log.i(getTAG(this), "onDiscoverService: $uuid")
    }

    override fun onSdkAutoReconnectTimesOut() {
        Log.i(getTAG(this), "onSdkAutoReconnectTimesOut: ")
    }

    override fun onCmdReceive(bytes: ByteArray) {
    }

    override fun onDataArrived(sdkType: Int, dataType: Int, data: String) {
        atria20Adapter?.run {
            this.onSyncDataArrived(dataType, data)
        }
        // Cancels the pending watchdog; it is not re-armed here, so later silence causes no
        // disconnect until the next onBluetoothInit.
        handler.removeCallbacks(disconnectRunnable)
    }

    override fun onCharacteristicChange(uuid: String?) {
    }

    override fun onScanResult(wristBand: WristBand) {
        Log.i(getTAG(this), "onScanResult wristBand: $wristBand")
    }
}
