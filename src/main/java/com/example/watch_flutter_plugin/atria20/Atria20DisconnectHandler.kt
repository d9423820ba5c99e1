package com.example.watch_flutter_plugin.atria20

import android.util.Log

import com.example.watch_flutter_plugin.utils.TAG
import com.zeroner.blemidautumn.bluetooth.impl.MTKBle

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.firstOrNull

class Atria20DisconnectHandler {
    /**
     * Replay is 1, so a signal emitted before the wait collects is kept; the wait clears it first.
     * With DROP_OLDEST, tryEmit never fails.
     */
    private val disconnectedFlow = MutableSharedFlow<Unit>(
        replay = 1, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    fun onWatchDisconnected() {
        disconnectedFlow.tryEmit(Unit)
    }

    // Waits up to 10 seconds for onWatchDisconnected to be signalled
    suspend fun disconnectWatchAndWait() {
        Log.d(TAG, "disconnectWatchAndWait")
        disconnectedFlow.resetReplayCache()
        // Without a band no disconnect is issued, so there is nothing to wait for.
        val hasBand = MTKBle.getInstance().wristBand?.address != null
        disconnectWatch()
        if (!hasBand) return
        // The result is null on timeout and Unit when the signal arrived.
        val result = withTimeoutOrNull(10000) {
            disconnectedFlow.firstOrNull()
        }
        Log.d(TAG, "disconnectWatchAndWait result: $result")
    }

    fun disconnectWatch() {
        Log.d(TAG, "disconnectWatch")
        MTKBle.getInstance().setNeedReconnect(false)
        // A null band or address skips every disconnect call.
        MTKBle.getInstance().wristBand?.address?.let {
            if (it.isNotEmpty()) {
                MTKBle.getInstance().disconnect(it, true)
            } else {
                MTKBle.getInstance().disconnect()
            }
        }
        // The band is cleared whether or not a disconnect was issued.
        MTKBle.getInstance().wristBand = null
    }
}
