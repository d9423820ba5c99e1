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
     * Replay is 0, so a signal emitted while nobody collects is not kept. With one buffer slot and
     * DROP_OLDEST, tryEmit never fails.
     */
    private val settingStateFlow = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    fun onWatchDisconnected() {
        settingStateFlow.tryEmit(Unit)
    }

    // Waits up to 10 seconds for onWatchDisconnected to be signalled
    suspend fun disconnectWatchAndWait() {
        Log.d(TAG, "disconnectWatchAndWait")
        disconnectWatch()
        // The result is null on timeout and Unit when the signal arrived.
        val result = withTimeoutOrNull(10000) {
            settingStateFlow.firstOrNull()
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
