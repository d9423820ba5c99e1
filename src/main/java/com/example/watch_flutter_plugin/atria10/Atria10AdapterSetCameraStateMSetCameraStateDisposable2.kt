package com.example.watch_flutter_plugin.atria10

import android.util.Log

import io.reactivex.functions.Consumer

/**
 * The parameter is non-null, so a null passed from Java throws.
 */
private object Atria10AdapterSetCameraStateMSetCameraStateDisposable2 : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Log.i("Tag1", "设置手环拍照状态失败：$throwable")
    }
}
