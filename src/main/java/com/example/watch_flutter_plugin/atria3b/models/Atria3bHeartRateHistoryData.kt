/*
 * Holds one stored heart-rate reading as its start time paired with its value.
 */
package com.example.watch_flutter_plugin.atria3b.models

data class Atria3bHeartRateHistoryData(
	val startTime: Long,
	val value: Int
)
