/*
 * Immutable record of one step-history entry: start and end timestamps with steps, calories and
 * distance.
 */
package com.example.watch_flutter_plugin.atria3b.models

data class Atria3bStepHistoryData(
    /// 开始运动时间戳
    val sportStartTime: Long,
    /// 结束运动时间戳
    val sportEndTime: Long,
    /// 运动步数
    val sportSteps: Int,
    /// 运动卡路里
    val sportCalorie: Int,
    /// 运动距离
    val sportDistance: Int
)
