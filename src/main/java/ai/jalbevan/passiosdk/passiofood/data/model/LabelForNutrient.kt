/*
 * Gives each nutrient its display unit label, such as kcal for calories, mg for sodium and IU for
 * vitamin A.
 */
package ai.jalbevan.passiosdk.passiofood.data.model

internal enum class LabelForNutrient(private val label: String) {
    CALORIES("kcal"),
    FAT("g"),
    SATFAT("g"),

    TRANSFAT("g"),
    MONOUNSATURATEDFAT("g"),
    POLYUNSATURATEDFAT("g"),

    CHOLESTEROL("mg"),
    SODIUM("mg"),
    CARBS("g"),
    FIBER("g"),
    SUGARTOTAL("g"),

    SUGARADDED("g"),
    PROTEIN("g"),
    VITAMIND("ug"),
    CALCIUM("mg"),
    IRON("mg"),
    POTASSIUM("mg"),
    VITAMINA("IU"),
    VITAMINC("mg"),

    SUGARALCOHOL("g"),

    VITAMINB12ADDED("ug"),
    VITAMINB12("ug"),
    VITAMINB6("mg"),
    VITAMINE("mg"),

    VITAMINEADDED("mg"),

    MAGNESIUM("mg"),
    PHOSPHORUS("mg"),
    IODINE("ug");


    /**
     * Sole accessor for the private label; it returns the unit, not the nutrient name, so PROTEIN
     * yields g.
     */
    fun getLabel():String{
        return label
    }
}
