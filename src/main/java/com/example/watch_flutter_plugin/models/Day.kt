/*
 * A calendar day that can be compared by order and converted to and from JSON with Gson.
 */
package com.example.watch_flutter_plugin.models

import com.google.gson.Gson

data class Day(
    val day: Int,
    val month: Int,
    val year: Int,
) {
    /**
     * Compares year, then month, then day, and returns false for equal days; for example, day 31
     * of month 1 against day 1 of month 2 in the same year gives true.
     */
    fun isBefore(that: Day): Boolean {
        if (this.year < that.year) return true
        if (this.year > that.year) return false

        if (this.month < that.month) return true
        if (this.month > that.month) return false

        if (this.day < that.day) return true
        return false
    }

    fun toJson(): String {
        return Gson().toJson(this)
    }

    companion object {
        fun fromJson(json: String): Day {
            return Gson().fromJson(json, Day::class.java)
        }
    }
}
