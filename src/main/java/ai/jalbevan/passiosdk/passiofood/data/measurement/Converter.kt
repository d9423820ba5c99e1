package ai.jalbevan.passiosdk.passiofood.data.measurement

/**
 * Holds a unit's multiplier and offset; defaults are coefficient 1.0, constant 0.0.
 */
data class Converter(val coefficient: Double = 1.0, val constant: Double = 0.0)
