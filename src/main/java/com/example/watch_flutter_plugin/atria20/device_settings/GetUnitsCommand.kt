/*
 * Implements DeviceSettingsCommand, so it is run with the current IWDevSetting and an
 * Atria20Adapter like the other settings commands.
 */
package com.example.watch_flutter_plugin.atria20.device_settings

import com.example.watch_flutter_plugin.atria20.Atria20Adapter
import com.zeroner.blemidautumn.bluetooth.model.IWDevSetting

class GetUnitsCommand : DeviceSettingsCommand {
    override fun executeCommand(settings: IWDevSetting, adapter: Atria20Adapter) {
        TODO("Not yet implemented")
    }
}
