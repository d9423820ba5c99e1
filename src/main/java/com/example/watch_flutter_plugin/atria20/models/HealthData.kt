/*
 * Holds one health or sport reading as a flat, mutable record whose fields all start at zero or
 * null and are set one by one by the caller. The time is kept both as separate date parts and as
 * minOfDay, and the sensor values sit side by side. sport_type and state_type take their codes
 * from the constants in the companion object, and toString gives a one-line text dump.
 */
package com.example.watch_flutter_plugin.atria20.models

/**
 * As a plain class rather than a data class, equals and hashCode compare identity, so two records
 * with equal readings are not equal, and copying one means assigning each field.
 */
class HealthData {
    var data_from: String? = null   //充气指环、手表、app、服务器
    var ctrl = 0 //0-不上传，1-单个上传，2-历史数据流结束，包括30分钟和每日，但主动要求一条数据时，返回0（不会保存也不会上传给服务器）//上传控制
    var seq = 0 //序号（预留）
    /**
     * The date and time parts are stored with no range checks, so any value is accepted, including
     * the zero defaults.
     */
    var year = 0
    var month = 0
    var day = 0
    var hour = 0
    var min = 0
    var second = 0
    /**
     * Nothing here derives this from hour and min, so whoever fills the record must keep them
     * consistent; for example, 08:30 is 8*60+30 = 510.
     */
    var minOfDay = 0 //从当天零点开始经过的分钟数

    var data_type = 0 //0-30分钟历史数据，1-当前数据,2-每日数据
    /**
     * This is a plain Int: the SPORT_TYPE_ constants are the codes it is compared against, but
     * nothing limits it to them.
     */
    var sport_type = 0 //运动类型
    var calorie = 0f  //热量
    var step = 0 //步数
    var distance = 0f //距离
    /**
     * The STATE_TYPE_ codes run from 1 to 4, so the default 0 matches none of them.
     */
    var state_type = 0

    var reserve = 0 //0,1,2...用来区分项目， 0 -计步
    var fatigue = 0.0 //疲劳度 -- 单位
    var cmd: String? = null

    var temperBody = 0 //体温
    var temperDef = 0 //体温补偿
    var automaticMin = 0 //自动心率时间间隔
    var min_bpm = 0 //最小心率（30分钟）
    var max_bpm = 0 //最大心率
    var avg_bpm = 0 //平均心率

    var level = 0 //-1-整个30分钟，（全天为0-95），后续脏数据处理 -- 分段
    var sdnn = 0 //30分钟为平均hrv，实时为单次hrv
    var lf = 0
    var hf = 0
    var lf_hf = 0
    var bpm_hr = 0 //心率，手表上时间传过来的是绝对时间对应不上
    var sbp = 0 //收缩压
    var dbp = 0 //舒张压
    var bpm = 0 //心率(30分钟)
    var moodLevel = 0 //结合HRV计算得到的状态指标
    var af = 0
    var af_manual = 0
    var sleep: String? = null
    var shutdown = 0 //关机
    var breathrate = 0 //呼吸率--- 测量完之后就没有值了
    var bioz_r = 0
    var bioz_fat = 0
    var bioz_bmi = 0
    var bioz_type = 0
    var spo2 = 0 //血氧

    var temperEnv: Int = 0 //环境温度
    var temperArm: Int = 0 //手温


    /**
     * The text is built by concatenation and leaves out minOfDay, temperEnv and temperArm, so
     * those never show up in this dump.
     */
    override fun toString(): String {
        return "HealthData(data_from=" + data_from + ", ctrl=" + ctrl + ", seq=" + seq + ", year=" + year + ", month=" + month + ", day=" + day + ", hour=" + hour + ", min=" + min + ", second=" + second + ", data_type=" + data_type + ", sport_type=" + sport_type + ", calorie=" + calorie + ", step=" + step + ", distance=" + distance + ", state_type=" + state_type + ", reserve=" + reserve + ", fatigue=" + fatigue + ", cmd=" + cmd + ", temperBody=" + temperBody + ", temperDef=" + temperDef + ", automaticMin=" + automaticMin + ", min_bpm=" + min_bpm + ", max_bpm=" + max_bpm + ", avg_bpm=" + avg_bpm + ", level=" + level + ", sdnn=" + sdnn + ", lf=" + lf + ", hf=" + hf + ", lf_hf=" + lf_hf + ", bpm_hr=" + bpm_hr + ", sbp=" + sbp + ", dbp=" + dbp + ", bpm=" + bpm + ", moodLevel=" + moodLevel + ", af=" + af + ", af_manual=" + af_manual + ", sleep=" + sleep + ", shutdown=" + shutdown + ", breathrate=" + breathrate + ", bioz_r=" + bioz_r + ", bioz_fat=" + bioz_fat + ", bioz_bmi=" + bioz_bmi + ", bioz_type=" + bioz_type + ", spo2=" + spo2 + ")"
    }

    /**
     * Decimal and hex codes are mixed, so convert before adding one: 0x90 to 0x95 are 144 to 149
     * and fall between 143 and 150, 0x20 is 32, the 0x1000 group starts at 4096, and "other" has
     * two codes, 0 and 0xff (255).
     */
    companion object {
        const val SPORT_TYPE_OTHER_1 = 0 // 其他
        const val SPORT_TYPE_WALK = 1 //走路
        const val SPORT_TYPE_SIT_UPS = 2 //仰卧起坐
        const val SPORT_TYPE_PUSH_UPS = 3 // 俯卧撑
        const val SPORT_TYPE_SKIPPING_ROPE = 4 // 跳绳
        const val SPORT_TYPE_MOUNTAINEERING = 5 // 爬山
        const val SPORT_TYPE_PULL_UPS = 6 // 引体向上
        const val SPORT_TYPE_RUNNING = 7 // 跑步

        const val SPORT_TYPE_AEROBICS_1 = 8 //有氧运动|有氧操
        const val SPORT_TYPE_INDOOR_BICYCLE_1 = 0x1001 // 室内自行车 可与 SPORT_TYPE_INDOOR_BICYCLE_2 合并

        const val SPORT_TYPE_INDOOR_BICYCLE_2 = 0x20 // 室内自行车 可与 SPORT_TYPE_INDOOR_BICYCLE_1 合并
        const val SPORT_TYPE_TREADMILL = 0x1000 // 跑步机
        const val SPORT_TYPE_ELLIPTICAL = 0x1004 // 椭圆机
        const val SPORT_TYPE_ROWING_MACHINE = 0x1005 // 划船机
        const val SPORT_TYPE_HIIT = 0x1008 // hiit

        const val SPORT_TYPE_OTHER_2 = 0xff // 其他




        /**
         * The values 1 to 4 are also WALK to SKIPPING_ROPE, so compare these codes only with
         * state_type and never with sport_type.
         */
        const val STATE_TYPE_START = 0x01  //运动开始
        const val STATE_TYPE_STOP = 0x02 //运动结束
        const val STATE_TYPE_PAUSE = 0x03  //运动暂停
        const val STATE_TYPE_IN_MOTION = 0x04 //运动中

        const val SPORT_TYPE_FOOTBALL =130 //足球
        const val SPORT_TYPE_SWIMMING  =131 //游泳
        const val SPORT_TYPE_VOLLEYBALL =132 //排球
        const val SPORT_TYPE_TABLE_TENNIS =133  //乒乓
        const val SPORT_TYPE_BOWLING  =134 //保龄球
        const val SPORT_TYPE_TENNIS =135 //网球
        const val SPORT_TYPE_CYCLING =136  //骑行--自行车
        const val SPORT_TYPE_SKI =137 //滑雪
        const val SPORT_TYPE_SKATING =138 //滑冰
        const val SPORT_TYPE_ROCK_CLIMBING =139 //攀岩
        const val SPORT_TYPE_FITNESS =140 //健身


        const val SPORT_TYPE_DANCE =141 //舞蹈
        const val SPORT_TYPE_PLANK_SUPPORT =142 //平板支撑
        const val SPORT_TYPE_BADMINTON =128  //羽毛球
        const val SPORT_TYPE_AEROBICS_2 =143 //有氧操
        const val SPORT_TYPE_AEROBICS_3 =150 //有氧操2

        const val SPORT_TYPE_BASKETBALL =129  //篮球

        const val SPORT_TYPE_SHUTTLECOCK = 0x91 //毽球
        const val SPORT_TYPE_STRIDE_WALKING = 0x93 //大步走
        const val SPORT_TYPE_KAYAKING = 0x95 //赛艇
        const val SPORT_TYPE_BALL_GAMES = 0x92 //球类
        const val SPORT_TYPE_YOGA = 0x90 //瑜伽

    }
}
