package com.example.watch_flutter_plugin.atria10

import android.util.Log

import io.reactivex.functions.Action

/**
 * Holds the values that were sent so the success log can show what the wristband accepted.
 */
private class Atria10AdapterSetSetDrinkWaterDisposable1(
    private val isEnable: Boolean,
    private val start: Int,
    private val end: Int,
    private val interval: Int
) :
    Action {
    override fun run() {
        Log.i("Tag1", "设置喝水提醒成功：${isEnable}, start:${start}, end:${end}, interval:${interval}")
    }
}
