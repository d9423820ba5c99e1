package com.example.watch_flutter_plugin.atria10

import android.util.Log

import io.reactivex.functions.Consumer

/**
 * Same text as the all-enable variant, so the logs cannot tell the two apart.
 */
private object Atria10AdapterSetNotDisturbPeriodEnable2 : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Log.i("Tag1", "设置忽扰模式失败: $throwable")
    }
}
