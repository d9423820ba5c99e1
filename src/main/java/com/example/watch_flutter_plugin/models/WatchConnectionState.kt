/*
 * Pairs a connection state code with the watch it concerns, defaulting to disconnected with no
 * watch, and gives Boolean checks for the connected and connecting codes.
 */
package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName

data class WatchConnectionState(
    @SerializedName("state")
    val state: Int = STATE_DISCONNECTED,
    @SerializedName("watch")
    val watch: Watch? = null,
) {
    companion object {
        const val STATE_CONNECTED = 1
        const val STATE_CONNECTING = 2
        const val STATE_DISCONNECTED = 3
    }

    val isConnected: Boolean
        get() = state == STATE_CONNECTED

    val isConnecting: Boolean
        get() = state == STATE_CONNECTING
}
