/*
 * Carries one workout's data under Gson key names, storing the sport as a plugin code.
 * ActivityType lookups convert between plugin and Google Fit codes.
 */
package com.dorriro.connected_apps_flutter_plugin.google_fit

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

data class ActivityData(
    @SerializedName("sportType")
    val type: Int,
    @SerializedName("steps")
    val steps: Int,
    @SerializedName("distance")
    val distance: Double,
    @SerializedName("calories")
    val calories: Double,
    @SerializedName("route")
    val route: ArrayList<ActivityLocation>
) {
    /**
     * Recomputed on each read; a plugin code with no entry gives ACTIVITY_OTHER.
     */
    val code get() = pluginCodeToGoogleFitCode(type)

    companion object {
        fun googleFitCodeToPluginCode(googleFitCode: Int): Int {
            // Google Fit codes with no entry become PLUGIN_ACTIVITY_UNKNOWN.
            return ActivityType.getByGoogleFitCode(googleFitCode)?.pluginCode ?: GoogleFitConsts.PLUGIN_ACTIVITY_UNKNOWN
        }

        fun pluginCodeToGoogleFitCode(pluginCode: Int): Int {
            return ActivityType.getByPluginCode(pluginCode)?.googleFitCode ?: GoogleFitConsts.ACTIVITY_OTHER
        }
    }
}
