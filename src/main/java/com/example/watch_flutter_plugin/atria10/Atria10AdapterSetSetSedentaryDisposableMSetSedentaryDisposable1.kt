package com.example.watch_flutter_plugin.atria10

import android.util.Log

import io.reactivex.functions.Action

/**
 * Holds the values that were sent only so the success log can report them.
 */
private class Atria10AdapterSetSetSedentaryDisposableMSetSedentaryDisposable1(
    private val isEnable: Boolean,
    private val start: Int,
    private val end: Int
) :
    Action {
    override fun run() {
        Log.i("Tag1", "设置久坐提醒成功：${isEnable}, start:${start}, end:${end}")
    }
}
