/*
 * Holds one finished sport record in a Gson-serializable shape: totals for calories, distance,
 * duration, steps, overall pace and average heart rate, plus a list of SportDetails samples taken
 * during the activity and a timestamp. Each field's JSON key is fixed by @SerializedName, so
 * renaming a Kotlin property does not change the wire format. The record carries no track data,
 * and SportDataList wraps several of these records into one sync message.
 */
package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName

// 运动记录数据（不含轨迹信息）
data class SportData (
    @SerializedName("calories") val calories: Float,
    @SerializedName("distance") val distance: Float,
    @SerializedName("duration") val duration: Int,
    @SerializedName("sportType") val sportType: Int,
    @SerializedName("steps") val steps: Int,
    @SerializedName("pace") val pace: Int, // 整体配速
    @SerializedName("avgHeartRate") val avgHeartRate: Int, // 平均心率
    @SerializedName("sportDetails") val sportDetails: List<SportDetails>, // 运动过程中的数据明细
    @SerializedName("time") val time: Long,
) {
    /**
     * The sport codes are plain Int constants rather than an enum, so sportType stays a raw number
     * in JSON. Every named code lies in the range 200001 to 200035 except SPORT_UNKNOWN, which is
     * 1.
     */
    companion object {
        const val SPORT_UNKNOWN = 1
        const val SPORT_WALK = 200001
        const val SPORT_CYCLING = 200002
        const val SPORT_OUTDOOR_RUN = 200003
        const val SPORT_INDOOR_RUN = 200004
        const val SPORT_CLIMB = 200005
        const val SPORT_BASKETBALL = 200006
        const val SPORT_SWIM = 200007
        const val SPORT_BADMINTON = 200008
        const val SPORT_FOOTBALL = 200009
        const val SPORT_ELLIPTICAL_TRAINER = 200010
        const val SPORT_YOGA = 200011
        const val SPORT_TABLE_TENNIS = 200012
        const val SPORT_ROPE_SKIPPING = 200013
        const val SPORT_SIT_UPS = 200014
        const val SPORT_PUSH_UPS = 200015
        const val SPORT_MOUNTAINEERING = 200016
        const val SPORT_PULL_UPS = 200017
        const val SPORT_AEROBICS = 200018
        const val SPORT_VOLLEYBALL = 200019
        const val SPORT_BOWLING = 200020
        const val SPORT_TENNIS = 200021
        const val SPORT_SKI = 200022
        const val SPORT_SKATING = 200023
        const val SPORT_ROCK_CLIMBING = 200024
        const val SPORT_FITNESS = 200025
        const val SPORT_DANCE = 200026
        const val SPORT_PLANK_SUPPORT = 200027
        const val SPORT_SHUTTLECOCK = 200028
        const val SPORT_BALL_GAMES = 200029
        const val SPORT_STRIDE_WALKING = 200030
        const val SPORT_KAYAKING = 200031
        const val SPORT_TREADMILL = 200032
        const val SPORT_INDOOR_BICYCLE = 200033
        const val SPORT_ROWING_MACHINE = 200034
        const val SPORT_HIIT = 200035
    }
}
