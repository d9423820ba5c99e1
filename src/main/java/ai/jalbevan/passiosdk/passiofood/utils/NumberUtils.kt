/*
 * Adding 0.5 before floor rounds halves upward even below zero: -2.25 to 1 place gives -2.2.
 */
package ai.jalbevan.passiosdk.passiofood.utils

import kotlin.math.floor
import kotlin.math.pow

/**
 * [value] rounded half up to [decimals] decimal places, e.g. 2.25 to 1 place gives 2.3.
 */
fun roundTo(value: Double, decimals: Int): Double {
    val factor = 10.0.pow(decimals)
    return floor(value * factor + 0.5) / factor
}

@JvmName("roundValueTo")
fun Double.roundTo(decimals: Int): Double = roundTo(this, decimals)
