package com.example.watch_flutter_plugin.atria10

import android.util.Log

import io.reactivex.functions.Consumer

/**
 * Logs at error level, unlike the other failure callbacks, which use info.
 */
private object Atria10AdapterSetHealthyConfigMSetHealthyDisposable2 : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Log.e("Tag1", "设置数据err: $throwable")
    }
}
