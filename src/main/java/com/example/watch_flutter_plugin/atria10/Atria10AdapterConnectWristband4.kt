package com.example.watch_flutter_plugin.atria10

import io.reactivex.functions.Consumer

/**
 * Swallows the error without logging, and stops RxJava's global error handling.
 */
private object Atria10AdapterConnectWristband4 : Consumer<Throwable> {
    override fun accept(e: Throwable?) {}
}
