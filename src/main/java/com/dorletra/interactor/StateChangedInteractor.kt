/*
 * Callback that receives a device address with a numeric connection state.
 */
package com.dorletra.interactor

interface StateChangedInteractor {
    fun onStateChanged(deviceAddress: String?, state: Int)
}
