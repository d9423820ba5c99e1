package ai.jalbevan.passiosdk.passiofood.recognition

import ai.jalbevan.passiosdk.passiofood.FoodRecognitionListener
import ai.jalbevan.passiosdk.passiofood.nutritionfacts.JalbevanNutritionFacts
import ai.jalbevan.passiosdk.passiofood.utils.AggregateHelper

import kotlin.jvm.internal.Ref

class AggregateNutritionFactsCallback(
    val aggregateHelper: Ref.ObjectRef<AggregateHelper?>,
    val currentFoodDetectionListener: FoodRecognitionListener?
) : (JalbevanNutritionFacts?) -> Unit {
    override fun invoke(nutritionFacts: JalbevanNutritionFacts?) {
        // Null facts are forwarded as well. With no aggregator set nothing happens; otherwise a
        // listener is required.
        aggregateHelper.element?.onNutritionFacts(
            nutritionFacts, currentFoodDetectionListener!!
        )
    }
}
