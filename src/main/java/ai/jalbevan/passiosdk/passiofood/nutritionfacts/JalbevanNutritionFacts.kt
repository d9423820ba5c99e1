/*
 * isEmpty ignores servingSizeQuantity and servingSizeUnitName, so facts with only those two set
 * still count as empty.
 */
package ai.jalbevan.passiosdk.passiofood.nutritionfacts

/**
 * What NutritionFactsReader reads from a nutrition facts label; a value stays null until found.
 */
data class JalbevanNutritionFacts(
    var servingSize: String? = null,
    var servingSizeQuantity: Double? = null,
    var servingSizeUnitName: String? = null,
    var calories: Double? = null,
    var fat: Double? = null,
    var carbs: Double? = null,
    var protein: Double? = null
) {
    fun isEmpty() = servingSize == null && calories == null && fat == null && carbs == null && protein == null
}
