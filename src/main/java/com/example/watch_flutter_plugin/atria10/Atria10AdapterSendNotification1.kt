package com.example.watch_flutter_plugin.atria10

import io.reactivex.functions.Action

/**
 * No-op action, because a sent notification needs no confirmation.
 */
private object Atria10AdapterSendNotification1 : Action {
    override fun run() {}
}
