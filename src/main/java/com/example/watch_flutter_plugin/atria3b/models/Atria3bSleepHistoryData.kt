/*
 * Summarises one sleep record: its time span, deep and light counts, minute totals and per-segment
 * items.
 */
package com.example.watch_flutter_plugin.atria3b.models

data class Atria3bSleepHistoryData(
	val startTime: Long,
	val endTime: Long,
	val deepSleepCount: Int,
	val lightSleepCount: Int,
	val deepSleepTotalMin: Int,
	val lightSleepTotalMin: Int,
	val sleepData: List<Atria3bSleepHistoryDataItem>,
)
