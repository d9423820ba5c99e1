/*
 * Forwards nutrition facts to whichever aggregator the shared atomic reference holds at call time,
 * paired with the listener captured at construction.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

import ai.jalbevan.passiosdk.passiofood.FoodRecognitionListener
import ai.jalbevan.passiosdk.passiofood.nutritionfacts.JalbevanNutritionFacts
import ai.jalbevan.passiosdk.passiofood.utils.AggregateHelper

import java.util.concurrent.atomic.AtomicReference

class AggregateNutritionFactsCallback(
    val aggregateHelper: AtomicReference<AggregateHelper?>,
    val currentFoodDetectionListener: FoodRecognitionListener?
) : (JalbevanNutritionFacts?) -> Unit {
    override fun invoke(nutritionFacts: JalbevanNutritionFacts?) {
        // With no aggregator set, the facts are dropped. With one set, a null listener makes the
        // non-null assertion throw.
        aggregateHelper.get()?.onNutritionFacts(
            nutritionFacts, currentFoodDetectionListener!!
        )
    }
}
