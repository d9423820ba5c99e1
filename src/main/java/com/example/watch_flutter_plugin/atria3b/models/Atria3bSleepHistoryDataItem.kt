/*
 * Describes one sleep segment by its type, start time and length in seconds.
 */
package com.example.watch_flutter_plugin.atria3b.models

data class Atria3bSleepHistoryDataItem(
	val sleepType: Int,
	val sleepStartTime: Long,
	val sleepDurationSec: Int
)
