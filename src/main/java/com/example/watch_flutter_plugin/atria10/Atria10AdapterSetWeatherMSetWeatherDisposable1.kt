package com.example.watch_flutter_plugin.atria10

import io.reactivex.functions.Action

/**
 * No-op action, because a weather update needs no follow-up.
 */
private object Atria10AdapterSetWeatherMSetWeatherDisposable1 : Action {
    override fun run() {}
}
