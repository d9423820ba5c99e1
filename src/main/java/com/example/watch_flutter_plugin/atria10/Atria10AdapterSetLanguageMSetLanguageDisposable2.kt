package com.example.watch_flutter_plugin.atria10

import android.util.Log

import io.reactivex.functions.Consumer

/**
 * Logs the failure only. The language change is not retried.
 */
private object Atria10AdapterSetLanguageMSetLanguageDisposable2 : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Log.e("Tag1", "设置手环语言失败: $throwable")
    }
}
