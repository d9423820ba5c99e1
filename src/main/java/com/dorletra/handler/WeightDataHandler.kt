/*
 * Wraps each weight value in FTWeightData and sends it as JSON, turning any encoding exception
 * into an error event on the stream.
 */
package com.dorletra.handler

import com.dorletra.entity.FTWeightData
import com.dorletra.interactor.WeightDataInteractor

class WeightDataHandler: BaseHandler(), WeightDataInteractor {

    override fun onGetWeightData(weightData: Double) {
        try {
            eventSink?.success(gson.toJson(FTWeightData(weightData)))
        } catch (e: Exception) {
            eventSink?.error("", "", "")
        }
    }
}
