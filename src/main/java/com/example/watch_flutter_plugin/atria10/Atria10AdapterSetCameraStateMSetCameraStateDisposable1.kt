package com.example.watch_flutter_plugin.atria10

import android.util.Log

import io.reactivex.functions.Action

/**
 * Only logs success and keeps no camera state.
 */
private object Atria10AdapterSetCameraStateMSetCameraStateDisposable1 : Action {
    override fun run() {
        Log.i("Tag1", "设置手环拍照状态成功")
    }
}
