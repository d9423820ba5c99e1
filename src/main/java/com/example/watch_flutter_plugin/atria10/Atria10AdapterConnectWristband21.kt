package com.example.watch_flutter_plugin.atria10

import com.example.watch_flutter_plugin.models.WatchConnectionState

// True once the watch reports the connected state (1)
private val isWatchConnected: suspend (WatchConnectionState) -> Boolean = { watchConnectionState ->
    watchConnectionState.state == 1
}
