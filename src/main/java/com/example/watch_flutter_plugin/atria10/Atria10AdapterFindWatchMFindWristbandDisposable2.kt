package com.example.watch_flutter_plugin.atria10

import io.reactivex.functions.Consumer

/**
 * Drops find-wristband errors silently, with no log and no retry.
 */
private object Atria10AdapterFindWatchMFindWristbandDisposable2 : Consumer<Throwable> {
    override fun accept(e: Throwable?) {}
}
