/*
 * A generic form of the hand-setting hand-off. convertSetting turns the received IWDevSetting into
 * a T, and executeCommand emits it into a no-replay shared flow. waitSetting returns the first
 * value it sees within ten seconds, or null on timeout. The waiter must subscribe before the
 * settings arrive, because an emission with no collector is not kept.
 */
package com.example.watch_flutter_plugin.atria20.device_settings

import android.util.Log
import com.example.watch_flutter_plugin.atria20.Atria20Adapter
import com.example.watch_flutter_plugin.atria20.device_settings.DeviceSettingsCommand.Companion.MAX_WAIT_WATCH_SETTINGS_TIMEOUT
import com.example.watch_flutter_plugin.utils.getTAG
import com.zeroner.blemidautumn.bluetooth.model.IWDevSetting
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.firstOrNull

internal class GetSettingCommand<T>(val convertSetting: (IWDevSetting) -> T) : DeviceSettingsCommand{
    private val settingStateFlow = MutableSharedFlow<T>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    override fun executeCommand(settings: IWDevSetting, adapter: Atria20Adapter) {
        val result = convertSetting(settings)
        settingStateFlow.tryEmit(result)
    }

    /**
     * Each call waits for a fresh value, since earlier results are not replayed.
     */
    suspend fun waitSetting(): T? {
        val result = withTimeoutOrNull(MAX_WAIT_WATCH_SETTINGS_TIMEOUT) {
            settingStateFlow.firstOrNull()
        }
        Log.d(getTAG(this), "waitSetting waitSetting: $result")
        return result
    }
}
