package com.example.watch_flutter_plugin.atria10

import android.util.Log

import io.reactivex.functions.Consumer

/**
 * Logs the failure only. The sedentary reminder is not retried.
 */
private object Atria10AdapterSetSetSedentaryDisposableMSetSedentaryDisposable2 :
    Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Log.i("Tag1", "设置久坐提醒失败: $throwable")
    }
}
