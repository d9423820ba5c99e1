package com.example.watch_flutter_plugin.atria10

import com.example.watch_flutter_plugin.utils.PhoneUtils

import io.reactivex.functions.Consumer

/**
 * Any value other than 2, including null, is ignored.
 */
private class Atria10AdapterConnectWristband3(private val adapter: Atria10Adapter) : Consumer<Int> {
    override fun accept(integer: Int?) {
        // 2: the wristband asks to reject the incoming call
        if (integer == 2)
            PhoneUtils.hangUpPhone(adapter.context)
    }
}
