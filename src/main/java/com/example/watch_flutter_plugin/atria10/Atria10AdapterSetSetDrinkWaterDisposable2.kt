package com.example.watch_flutter_plugin.atria10

import android.util.Log

import io.reactivex.functions.Consumer

/**
 * Logs the failure only. The drink reminder settings are not retried.
 */
private object Atria10AdapterSetSetDrinkWaterDisposable2 : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Log.i("Tag1", "设置喝水提醒失败: $throwable")
    }
}
