/*
 * String argument keys for band settings: a switch, a mode, an interval and the high and low heart
 * limits.
 */
package com.example.watch_flutter_plugin.atria3b

object BandArguments {
    const val KEY_ON = "on"

    const val KEY_MODE = "mode"

    const val KEY_INTERVAL_TIME = "intervalTime"

    const val KEY_HIGH_HEART = "highHeart"

    const val KEY_LOW_HEART = "lowHeart"
}
