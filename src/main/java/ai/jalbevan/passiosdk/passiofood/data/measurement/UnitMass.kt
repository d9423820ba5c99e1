/*
 * Mass amount in some unit; scaling normalises to grams, while toString shows the raw value.
 */
package ai.jalbevan.passiosdk.passiofood.data.measurement

data class UnitMass(val unit: Unit = Grams(), val value: Double = 0.0) {

    fun gramsValue(): Double {
        // Coefficient is kilograms per unit, so 250 mg gives 250 × 0.000001 × 1000 = 0.25 grams.
        return this.value * this.unit.converter.coefficient * 1000
    }

    operator fun times(mult: Double): UnitMass {
        // Result is always in Grams, whatever the original unit.
        return UnitMass(Grams(), this.gramsValue() * mult)
    }

    override fun toString(): String {
        return "$value${unit.symbol}"
    }
}
