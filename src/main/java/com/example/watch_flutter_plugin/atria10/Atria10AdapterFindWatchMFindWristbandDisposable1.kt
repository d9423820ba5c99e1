package com.example.watch_flutter_plugin.atria10

import io.reactivex.functions.Action

/**
 * No-op action, because completion needs no follow-up.
 */
private object Atria10AdapterFindWatchMFindWristbandDisposable1 : Action {
    override fun run() {}
}
