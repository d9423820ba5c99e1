/*
 * With the end index one past the last, a day holds end_index minus start_index records; 10 and 25
 * give 15.
 */
package com.example.watch_flutter_plugin.atria20.models

/**
 * Index table of a data type (0x6A or 0x6B): for each day, the first seq and one past the last.
 */
class IndexTable {
    var tableItems: List<DateIndexTable> = emptyList()

    data class DateIndexTable(
        var year: Int = 0,
        var month: Int = 0,
        var day: Int = 0,
        var start_index: Int = 0,
        var end_index: Int = 0,
    )
}
