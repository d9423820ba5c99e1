/*
 * Callback for body results: aicare fat data with its stability flag and user, or a Dara2 scale
 * reading with an FTUser, each with the app mode.
 */
package com.dorletra.interactor

import aicare.net.cn.iweightlibrary.entity.BodyFatData
import aicare.net.cn.iweightlibrary.entity.User

import com.dorletra.entity.AppMode
import com.dorletra.entity.FTUser
import com.qn.device.out.QNScaleData

interface BodyDataInteractor {
    fun onGetFatData(isStable: Boolean, bodyFatData: BodyFatData?, user: User?, appMode: AppMode?)
    fun onGetDara2BodyMeasurement(data: QNScaleData?, appMode : AppMode?, user: FTUser?)
}
