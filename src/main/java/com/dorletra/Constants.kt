/*
 * Holds shared constants: scale device names, gender labels and a numeric code, a Bluetooth
 * adapter extra key, and a bundled config path.
 */
package com.dorletra

object Constants {
    const val DARA_2_APP_ID = "YOUR_APP_ID"
    val DARA_2_SCALE_NAMES = listOf("QN-Scale", "Scale")
    const val EXTRA_STATE_CHANGED = "android.bluetooth.adapter.extra.STATE_CHANGED"
    const val STATE_DISCONNECT = 0
    const val FEMALE_NUM = 0
    const val FEMALE = "female"
    const val MALE = "male"
    const val DARA_2 = "Dara2"
    const val DARA_2_CONFIG_FILE_PATH = "file:///android_asset/Telrimex202003.qn"
}
