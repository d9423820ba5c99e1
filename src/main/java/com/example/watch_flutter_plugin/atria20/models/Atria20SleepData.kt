/*
 * Holds one sleep record: its local time, total minutes asleep and its detail segments.
 */
package com.example.watch_flutter_plugin.atria20.models

data class Atria20SleepData(val localTime: Long, val totalSleepTimeMins: Int, val sleepDetailList: List<Atria20SleepDetail>)
