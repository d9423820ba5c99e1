/*
 * Holds one decoded record as mutable fields that start at zero or an empty array, with nested
 * classes grouping each measurement. parseTime gives minutes since midnight, so 13:05 becomes 785.
 */
package com.example.watch_flutter_plugin.atria20.models

/**
 * One health record as written to the day files of the sleep calculator: q the seq, t the minute
 * of the day, e sleep, p pedometer, h heart rate, v HRV.
 */
class File_protobuf_80data {
    var q = 0
    var t = 0
    var e = Sleep()
    var p = Pedo()
    var h = HeartRate()
    var v = HRV()

    fun parseTime(hour: Int, min: Int): Int = hour * 60 + min

    class Sleep {
        var a = IntArray(0)
        var c = 0
        var s = 0
    }

    class Pedo {
        var t = 0
        var a = 0
        var c = 0f
        var s = 0
        var d = 0
    }

    class HeartRate {
        var n = 0
        var x = 0
        var a = 0
    }

    class HRV {
        var s = 0f
        var r = 0f
        var p = 0f
        var m = 0f
        var f = 0f
    }
}
