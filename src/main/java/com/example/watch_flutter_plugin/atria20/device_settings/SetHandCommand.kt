/*
 * Sets the wearer's dominant hand on the watch: it builds the adapter's default settings flag
 * array from the current IWDevSetting, changes one entry and sends the array back.
 */
package com.example.watch_flutter_plugin.atria20.device_settings

import com.example.watch_flutter_plugin.atria20.Atria20Adapter
import com.zeroner.blemidautumn.bluetooth.model.IWDevSetting

class SetHandCommand (private val isRightHanded: Boolean) : DeviceSettingsCommand {
    override fun executeCommand(settings: IWDevSetting, adapter: Atria20Adapter) {
        val watchSettings = adapter.createDefaultWatchSettingsArray(settings)
        // True marks right-handed and false left-handed at the INDX_DOMINANT_HAND slot.
        watchSettings.put(DeviceSettingsCommand.INDX_DOMINANT_HAND, isRightHanded)
        adapter.setWatchSettings(watchSettings, settings)
    }
}
