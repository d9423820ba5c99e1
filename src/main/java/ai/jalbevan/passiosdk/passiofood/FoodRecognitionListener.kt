/*
 * Callback for one recognition result: grouped candidates, plus an image and nutrition facts,
 * either of which may be null.
 */
package ai.jalbevan.passiosdk.passiofood

import ai.jalbevan.passiosdk.passiofood.nutritionfacts.JalbevanNutritionFacts
import android.graphics.Bitmap

/**
 *   Implement the listener to get recognition results.
 */
interface FoodRecognitionListener {
    fun onRecognitionResults(candidates: FoodCandidates,
                                      image: Bitmap?,
                                      nutritionFacts: JalbevanNutritionFacts?)
}
