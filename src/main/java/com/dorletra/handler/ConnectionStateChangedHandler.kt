/*
 * Forwards each connection change as a JSON ConnectionStateChange event on the Flutter stream.
 * Encoding failures become an error event, and nothing is sent while no listener is attached.
 */
package com.dorletra.handler

import android.util.Log

import com.dorletra.entity.ConnectionStateChange
import com.dorletra.interactor.ConnectionStateChangedInteractor

class ConnectionStateChangedHandler: BaseHandler(), ConnectionStateChangedInteractor {

    override fun onConnectionStateChanged(isConnected: Boolean) {
        Log.d("SCALE", "On connection state changed. Is connected = $isConnected")
        try {
            eventSink?.success(gson.toJson(ConnectionStateChange(isConnected)))
        } catch (e: Exception) {
            eventSink?.error("", "", "")
        }
    }
}
