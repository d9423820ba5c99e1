/*
 * Callback that receives a settings status code as a plain Int.
 */
package com.dorletra.interactor

interface SettingsStatusInteractor {
    fun onGetSettingStatus(status: Int)
}
