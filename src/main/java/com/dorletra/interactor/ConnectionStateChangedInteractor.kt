/*
 * Callback that reports whether a scale connection is up or down.
 */
package com.dorletra.interactor

interface ConnectionStateChangedInteractor {
    fun onConnectionStateChanged(isConnected: Boolean)
}
