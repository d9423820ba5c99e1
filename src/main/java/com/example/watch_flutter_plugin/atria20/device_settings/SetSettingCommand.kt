/*
 * General settings command: it builds the adapter's default flag array from the current
 * IWDevSetting, lets the caller's lambda change any flags, then sends the array together with a
 * temperature unit.
 */
package com.example.watch_flutter_plugin.atria20.device_settings

import android.util.SparseBooleanArray
import com.example.watch_flutter_plugin.atria20.Atria20Adapter
import com.zeroner.blemidautumn.bluetooth.model.IWDevSetting

class SetSettingCommand (private val isFahrenheit: Boolean? = null, private val setSetting: (SparseBooleanArray) -> Unit) : DeviceSettingsCommand {
    override fun executeCommand(settings: IWDevSetting, adapter: Atria20Adapter) {
        val watchSettings = adapter.createDefaultWatchSettingsArray(settings)
        // The lambda edits the array in place before the send, so its changes reach
        // setWatchSettings.
        setSetting(watchSettings)
        // A null isFahrenheit keeps settings.tempUnit, true sends 1 and false sends 0; for
        // example, SetSettingCommand(true) { ... } sends tempUnit 1.
        val unit = if (isFahrenheit != null) { if(isFahrenheit) 1 else 0 } else { settings.tempUnit }
        adapter.setWatchSettings(watchSettings, settings, tempUnit = unit)
    }
}
