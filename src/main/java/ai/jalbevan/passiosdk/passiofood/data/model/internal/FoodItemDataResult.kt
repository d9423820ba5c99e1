/*
 * Gathers the data for one food item in one immutable record: identity, links to parent and child
 * alternatives, nutrition, serving options, recipe parts and origin.
 */
package ai.jalbevan.passiosdk.passiofood.data.model.internal

import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanServingSize
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanServingUnit

/**
 * Most fields are nullable, so readers must handle missing lists or nutrition; filename and
 * origins default to null when omitted.
 */
data class FoodItemDataResult(
    val id: String,
    val name: String,
    val visualRecognition: Int,
    val children: List<JalbevanAlternativeResult>?,
    val parents: List<JalbevanAlternativeResult>?,
    val nutritionValuesResult: NutritionValuesResult?,
    val jalbevanServingUnits: List<JalbevanServingUnit>?,
    val jalbevanServingSizes: List<JalbevanServingSize>?,
    val productReference: String?,
    val recipeConstructResult: List<RecipeConstructorResult>?,
    val filename: String? = null,
    val origins: FoodItemOrigin? = null
)
