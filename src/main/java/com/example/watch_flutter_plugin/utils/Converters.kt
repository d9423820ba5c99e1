/*
 * Unit-scaling helpers: for example, 1.5f.kmToCm() gives 150000f and 3.secToMillis() gives 3000.
 */
package com.example.watch_flutter_plugin.utils

fun Number.mToCm() = toFloat().times(100)

fun Number.kiloToUnit(): Float = toFloat().times(1_000)

fun Float.kmToCm(): Float = this.times(1000).times(100)

fun Int.secToMillis() = this * 1000
