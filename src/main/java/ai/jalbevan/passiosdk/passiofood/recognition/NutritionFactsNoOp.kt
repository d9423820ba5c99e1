/*
 * Nutrition facts callback that ignores whatever result, including null, it is given.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

import ai.jalbevan.passiosdk.passiofood.nutritionfacts.JalbevanNutritionFacts

internal object NutritionFactsNoOp : (JalbevanNutritionFacts?) -> Unit {

    override fun invoke(nutritionFacts: JalbevanNutritionFacts?) {}

}
