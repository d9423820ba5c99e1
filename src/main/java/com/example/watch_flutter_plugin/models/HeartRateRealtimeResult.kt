/*
 * Result of a realtime heart rate read, which can hold data, an error or neither, since both
 * default to null.
 */
package com.example.watch_flutter_plugin.models

data class HeartRateRealtimeResult(
    val data: HeartRateData? = null,
    val error: Throwable? = null
)
