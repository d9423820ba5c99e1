/*
 * Relays each result id and its optional text as a JSON ResultData event. A null result is passed
 * to ResultData unchanged, and encoding failures send an error event.
 */
package com.dorletra.handler

import android.util.Log

import com.dorletra.entity.ResultData
import com.dorletra.interactor.ResultInteractor

class ResultHandler: BaseHandler(), ResultInteractor {

    override fun onGetResult(id: Int, result: String?) {
        Log.d("[SCALE]", "On get result: Id = $id result = $result")
        try {
            eventSink?.success(gson.toJson(ResultData(id, result)))
        } catch (e: Exception) {
            eventSink?.error("", "", "")
        }
    }
}
