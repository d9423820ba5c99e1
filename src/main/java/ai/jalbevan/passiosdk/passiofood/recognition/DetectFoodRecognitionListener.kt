/*
 * Routes aggregated recognition results back to a food detection runnable, passing only the
 * candidates to that runnable's completion callback.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

import ai.jalbevan.passiosdk.passiofood.FoodCandidates
import ai.jalbevan.passiosdk.passiofood.FoodRecognitionListener
import ai.jalbevan.passiosdk.passiofood.nutritionfacts.JalbevanNutritionFacts

import android.graphics.Bitmap

class DetectFoodRecognitionListener(private val outer: FoodDetectionRunnable) : FoodRecognitionListener {
    override fun onRecognitionResults(
        candidates: FoodCandidates,
        image: Bitmap?,
        nutritionFacts: JalbevanNutritionFacts?
    ) {
        // The image and nutrition facts are discarded here.
        outer.onDetectionCompleted.invoke(candidates)
    }
}
