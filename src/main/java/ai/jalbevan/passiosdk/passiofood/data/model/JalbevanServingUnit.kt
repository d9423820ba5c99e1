package ai.jalbevan.passiosdk.passiofood.data.model

import ai.jalbevan.passiosdk.passiofood.data.measurement.UnitMass

/**
 * This model defines a serving unit and its weight.
 */
data class JalbevanServingUnit(

    /**
     * Name of the serving size like as “1 large banana (7"-8" long)”.
     */
    val unitName: String = "",

    /**
     * Weight of the serving unit.
     */
    val weight: UnitMass = UnitMass()
)
