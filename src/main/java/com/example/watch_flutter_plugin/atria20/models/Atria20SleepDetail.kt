/*
 * One sleep segment with local and creation timestamps, start and end values, and a status code.
 */
package com.example.watch_flutter_plugin.atria20.models

data class Atria20SleepDetail(val localTime: Long, val createTime: Long, val startTime: Int, val endTime: Int, val sleepStatus: Int)
