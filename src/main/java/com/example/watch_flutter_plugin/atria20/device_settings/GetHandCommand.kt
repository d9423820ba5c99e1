/*
 * Passes the watch's wearing-hand setting from the settings callback to a suspended caller.
 * waitHandSetting collects a shared flow for up to ten seconds, while executeCommand converts the
 * settings and emits into it. The flow has no replay, so the waiter must already be collecting
 * when executeCommand runs.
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

internal class GetHandCommand : DeviceSettingsCommand {
    /**
     * tryEmit never suspends, and with one buffer slot and DROP_OLDEST a slow collector gets the
     * newest value.
     */
    private val handSettingStateFlow = MutableSharedFlow<Boolean>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    override fun executeCommand(settings: IWDevSetting, adapter: Atria20Adapter) {
        // A wearingManner of 1 means right-handed; any other value gives false.
        val isRightHanded = settings.wearingManner == 1
        handSettingStateFlow.tryEmit(isRightHanded)
    }

    suspend fun waitHandSetting(): Boolean? {
        val isRightHanded = withTimeoutOrNull(MAX_WAIT_WATCH_SETTINGS_TIMEOUT) {
            // Returns null on timeout.
            handSettingStateFlow.firstOrNull()
        }
        Log.d(getTAG(this), "waitHandSetting isRightHanded: $isRightHanded")
        return isRightHanded
    }
}
