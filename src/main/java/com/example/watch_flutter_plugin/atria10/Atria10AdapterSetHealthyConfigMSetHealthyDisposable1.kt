package com.example.watch_flutter_plugin.atria10

import android.util.Log

import io.reactivex.functions.Action

/**
 * Logs success only. Nothing else depends on completion.
 */
private object Atria10AdapterSetHealthyConfigMSetHealthyDisposable1 : Action {
    override fun run() {
        Log.i("Tag1", "run: 设置数据检测时间段成功")
    }
}
