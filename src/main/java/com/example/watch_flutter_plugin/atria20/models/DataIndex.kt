/*
 * Pairs a Day with integer start and end values, compared by value.
 */
package com.example.watch_flutter_plugin.atria20.models

import com.example.watch_flutter_plugin.models.Day

data class DataIndex(val date: Day, val start: Int, val end: Int)
