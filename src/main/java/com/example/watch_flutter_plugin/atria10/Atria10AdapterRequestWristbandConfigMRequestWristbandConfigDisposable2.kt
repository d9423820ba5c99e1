package com.example.watch_flutter_plugin.atria10

import io.reactivex.functions.Consumer

/**
 * Config request errors are dropped without logging.
 */
private object Atria10AdapterRequestWristbandConfigMRequestWristbandConfigDisposable2 :
    Consumer<Throwable> {
    override fun accept(e: Throwable?) {}
}
