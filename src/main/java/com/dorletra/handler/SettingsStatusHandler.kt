/*
 * Sends each settings status id as a JSON StatusChange event. SettingsStatusMapper only turns the
 * id into readable log text, so listeners receive the raw id, and failures send an error event.
 */
package com.dorletra.handler

import android.util.Log

import com.dorletra.entity.StatusChange
import com.dorletra.interactor.SettingsStatusInteractor
import com.dorletra.mapper.SettingsStatusMapper

class SettingsStatusHandler: BaseHandler(), SettingsStatusInteractor {

    override fun onGetSettingStatus(statusId: Int) {
        Log.d("SCALE123", "Settings status = ${SettingsStatusMapper.getSettingsStatusById(statusId)}")
        try {
            eventSink?.success(gson.toJson(StatusChange(statusId)))
        } catch (e: Exception) {
            eventSink?.error("", "", "")
        }
    }
}
