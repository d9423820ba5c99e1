/*
 * Plain mutable holder: numbers start at zero and rawData and date at null, and nothing links the
 * calendar fields to timeStamp.
 */
package com.example.watch_flutter_plugin.atria20.models

/**
 * One minute of RR intervals from the watch (0x6A record); rawData is a JSON list of intervals.
 */
class HealthRriData {
    var year = 0
    var month = 0
    var day = 0
    var hour = 0
    var minute = 0
    var second = 0
    var seq = 0
    var rawData: String? = null
    var timeStamp = 0L
    var date: String? = null
}
