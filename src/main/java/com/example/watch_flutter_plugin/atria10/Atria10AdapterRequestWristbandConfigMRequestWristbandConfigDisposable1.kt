package com.example.watch_flutter_plugin.atria10

import com.htsmart.wristband2.bean.WristbandConfig

import io.reactivex.functions.Consumer

/**
 * The received config is discarded, and a null config is accepted.
 */
private object Atria10AdapterRequestWristbandConfigMRequestWristbandConfigDisposable1 :
    Consumer<WristbandConfig> {
    override fun accept(config: WristbandConfig?) {}
}
