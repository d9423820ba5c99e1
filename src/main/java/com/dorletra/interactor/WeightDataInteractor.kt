/*
 * Callback that receives one weight reading as a Double.
 */
package com.dorletra.interactor

interface WeightDataInteractor {
    fun onGetWeightData(weightData: Double)
}
