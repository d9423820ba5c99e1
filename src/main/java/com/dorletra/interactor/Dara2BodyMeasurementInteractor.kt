/*
 * Callback that receives one non-null Dara2 QNScaleData measurement.
 */
package com.dorletra.interactor

import com.qn.device.out.QNScaleData

interface Dara2BodyMeasurementInteractor {
    fun onGetDara2BodyMeasurement(data : QNScaleData)
}
