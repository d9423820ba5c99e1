/*
 * Holds one set of nutrient amounts with no logic of its own; referenceWeight defaults to 100,
 * while every nutrient is a nullable Double without a default, so each must be passed, even if
 * only as null.
 */
package ai.jalbevan.passiosdk.passiofood.data.model.internal

/**
 * Fields from sugarTotal onward are var and can be reassigned after construction; the earlier ones
 * are fixed.
 */
data class NutritionValuesResult (
    val referenceWeight: Int = 100,
    val cal: Double?,
    val fat: Double?,
    val satFat: Double?,
    val monoSatFat: Double?,
    val polySatFat: Double?,
    val cholesterol: Double?,
    val sodium: Double?,
    val carbs: Double?,
    val protein: Double?,
    val iron: Double?,
    val vitaminC: Double?,
    val vitaminA: Double?,
    val calcium: Double?,
    val potassium: Double?,
    val fiber: Double?,
    val transFat: Double?,
    val sugars: Double?,
    val alcohol: Double?,
    var sugarTotal: Double?,
    var sugarAdded: Double?,
    var vitaminD: Double?,

    var sugarAlcohol: Double?,
    var vitaminB12Added: Double?,
    var vitaminB12: Double?,
    var vitaminB6: Double?,
    var vitaminE: Double?,
    var vitaminEAdded: Double?,
    var magnesium: Double?,
    var phosphorus: Double?,
    var iodine: Double?
) {}
