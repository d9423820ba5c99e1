/*
 * Defines the dataType codes and the sealed SyncData base class that each sync message extends.
 * The code is serialized as the "dataType" field, which lets a receiver tell the kinds of message
 * apart.
 */
package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName

const val DATA_TYPE_ERROR = 1 // 错误消息
const val DATA_TYPE_SYNC_PROGRESS = 2 // 同步进度
const val DATA_TYPE_TOTAL_DATA = 11 // 全量数据
const val DATA_TYPE_STEP = 12 // 步数等数据
const val DATA_TYPE_SLEEP = 13 // 科学睡眠
const val DATA_TYPE_HEART_RATE = 14 // 心率
const val DATA_TYPE_OXYGEN = 15 // 血氧
const val DATA_TYPE_BLOOD_PRESSURE = 16 // 血压
const val DATA_TYPE_ECG = 17 // 心电图
const val DATA_TYPE_SPORT = 18 // 运动记录
const val DATA_TYPE_TEMPERATURE = 19 // 温度数据

sealed class SyncData(@SerializedName("dataType") val dataType: Int)
