/*
 * Holds one route point's coordinates, altitude and accuracy as doubles.
 */
package com.dorriro.connected_apps_flutter_plugin.google_fit

data class ActivityLocation(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val accuracy: Double
)
