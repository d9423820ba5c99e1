/*
 * Translates sleep stages between plugin codes and Google Fit codes. Both lookups scan every
 * constant in order and return null when no constant carries the given code.
 */
package com.dorriro.connected_apps_flutter_plugin.google_fit

/**
 * Each constant uses the same number for both codes, so either lookup maps a number to the same
 * stage; for example, 4 gives SLEEP_LIGHT.
 */
enum class SleepType(val pluginCode: Int, val googleFitCode: Int) {

    AWAKE(1, 1),
    SLEEP(2, 2),
    OUT_OF_BED(3, 3),
    SLEEP_LIGHT(4, 4),
    SLEEP_DEEP(5, 5),
    SLEEP_REM(6, 6);

    companion object {
        fun getByPluginCode(pluginCode: Int): SleepType? {
            for (v in values()) {
                if(v.pluginCode == pluginCode) {
                    return v
                }
            }
            return null
        }

        fun getByGoogleFitCode(googleFitCode: Int): SleepType? {
            for (v in values()) {
                if(v.googleFitCode == googleFitCode) {
                    return v
                }
            }
            return null
        }
    }
}
