/*
 * Sends each state code as a JSON StateChange event. The device address and StateMapper's readable
 * name appear only in the log, so listeners get the bare state id, and failures send an error
 * event.
 */
package com.dorletra.handler

import android.util.Log

import com.dorletra.entity.StateChange
import com.dorletra.interactor.StateChangedInteractor
import com.dorletra.mapper.StateMapper

class StateChangedHandler: BaseHandler(), StateChangedInteractor {

    override fun onStateChanged(deviceAddress: String?, state: Int) {
        Log.d("SCALE", "On state changed. Device address = $deviceAddress State = ${StateMapper.getStateById(state)}")
        try {
            eventSink?.success(gson.toJson(StateChange(state)))
        } catch (e: Exception) {
            eventSink?.error("", "", "")
        }
    }
}
