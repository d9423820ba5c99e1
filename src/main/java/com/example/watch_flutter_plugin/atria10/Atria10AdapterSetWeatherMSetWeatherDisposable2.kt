package com.example.watch_flutter_plugin.atria10

import io.reactivex.functions.Consumer

/**
 * Weather errors are dropped without logging or retry.
 */
private object Atria10AdapterSetWeatherMSetWeatherDisposable2 : Consumer<Throwable> {
    override fun accept(e: Throwable?) {}
}
