package ai.jalbevan.passiosdk.passiofood.data.model

/**
 * This model defines a serving size as a quantity of named units.
 */
data class JalbevanServingSize(

    /**
     * Quantity of serving units.
     */
    val quantity: Double = 0.0,

    /**
     * Unit name of measure like as “teaspoon” or “cup”.
     */
    val unitName: String = ""
)
