package com.example.watch_flutter_plugin.atria10

import android.util.Log

import io.reactivex.functions.Action

/**
 * Logs success only. The language is not cached here.
 */
private object Atria10AdapterSetLanguageMSetLanguageDisposable1 : Action {
    override fun run() {
        Log.i("Tag1", "设置手环语言成功")
    }
}
