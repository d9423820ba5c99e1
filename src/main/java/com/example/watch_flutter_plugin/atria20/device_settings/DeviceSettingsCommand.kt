/*
 * Declares a command that receives the watch's device settings together with the adapter, plus
 * constants shared by the commands in this package.
 */
package com.example.watch_flutter_plugin.atria20.device_settings

import com.example.watch_flutter_plugin.atria20.Atria20Adapter
import com.zeroner.blemidautumn.bluetooth.model.IWDevSetting

internal interface DeviceSettingsCommand {
    /**
     * The INDX_ constants number setting positions 0 to 14, and MAX_WAIT_WATCH_SETTINGS_TIMEOUT is
     * the wait limit in milliseconds used when awaiting a settings reply.
     */
    companion object {
        const val INDX_LED_FLASHING = 0
        const val INDX_GESTURE_RECOGNITIONS = 1
        const val INDX_UNITS = 2
        const val INDX_DAY_TIME_FORMAT = 3
        const val INDX_SLEEP = 4
        const val INDX_BACKGROUND = 5
        const val INDX_LANGUAGE = 6
        const val INDX_DISCONNECT_REMINDER = 7
        const val INDX_EIGHT = 8
        const val INDX_AUTO_HEART_RATE = 9
        const val INDX_AUTO_MOTION_RECOGNITION = 10
        const val INDX_DOMINANT_HAND = 11
        const val INDX_AUTO_HRV = 12
        const val INDX_AUTO_ATRIAL_FIBRILLATION = 13
        const val INDX_SCIENTIFIC_SLEEP = 14
        const val MAX_WAIT_WATCH_SETTINGS_TIMEOUT = 10000L
    }

    fun executeCommand(settings: IWDevSetting, adapter: Atria20Adapter)
}
