/*
 * Turns the food SDK's JalbevanIDAttributes into the flat FoodItemData record and then into
 * string-keyed maps. fromJalbevanIdAttributes copies the nutrient fields out of the SDK object,
 * toJson flattens one record, and toListOfJson applies toJson across a list. The
 * JalbevanServingUnit.toJson extension serializes each serving unit, and FoodItemData.toJson calls
 * it for both the unit list and the selected unit. No state is shared between calls, so the
 * methods can run in any order.
 */
package co.telrimex.jalbevan_flutter.models

import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanIDAttributes
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanServingUnit
import ai.jalbevan.passiosdk.passiofood.utils.roundTo

/**
 * Holds nutrient values as nullable Doubles, so a value absent from the source stays null.
 * servingUnits is the one field that cannot be null, and selectedUnit is meant to match the
 * unitName of one of those units.
 */
data class FoodItemData(
    val alcohol: Double?,
    val barcode: String?,
    val calcium: Double?,
    val calories: Double?,
    val carbs: Double?,
    val cholesterol: Double?,
    val fat: Double?,
    val fibers: Double?,
    val imageName: String?,
    val iodine: Double?,
    val iron: Double?,
    val magnesium: Double?,
    val monounsaturatedFat: Double?,
    val name: String?,
    val jalbevanID: String?,
    val phosphorus: Double?,
    val polyunsaturatedFat: Double?,
    val potassium: Double?,
    val proteins: Double?,
    val satFat: Double?,
    val selectedQuantity: Double?,
    val sodium: Double?,
    val sugarAlcohol: Double?,
    val sugars: Double?,
    val sugarsAdded: Double?,
    val transFat: Double?,
    val vitaminA: Double?,
    val vitaminB12: Double?,
    val vitaminB12Added: Double?,
    val vitaminB6: Double?,
    val vitaminC: Double?,
    val vitaminD: Double?,
    val vitaminE: Double?,
    val vitaminEAdded: Double?,
    val referenceWeight: Double?,
    val selectedUnit: String?,
    val servingUnits: List<JalbevanServingUnit>
) {
    /**
     * Every key is always present, with null for a missing value. For example, with units "cup"
     * and "gram" and selectedUnit "gram", servingUnits becomes two maps in list order, and
     * selectedUnit becomes the "gram" unit's map.
     */
    fun toJson(): Map<String, Any?> {
        val units = mutableListOf<Map<String, Any>>()
        // Starts as an empty map, so if no unit matches selectedUnit, or selectedUnit is null, the
        // "selectedUnit" key holds an empty map rather than null.
        var selected: Map<String, Any> = mutableMapOf()

        servingUnits.forEach {
            units.add(it.toJson())

            // The loop keeps running after a match, so if several units share the selected name,
            // the last one wins. The matching unit is serialized a second time, giving a separate
            // map from the one stored in units.
            if(it.unitName == selectedUnit) {
                selected = it.toJson()
            }
        }

        // The "selectedUnit" key holds the selected unit's whole serialized map, not the unitName
        // string kept in the field of the same name.
        return mapOf(
            "alcohol" to this.alcohol,
            "barcode" to this.barcode,
            "calcium" to this.calcium,
            "calories" to this.calories,
            "carbs" to this.carbs,
            "cholesterol" to this.cholesterol,
            "fat" to this.fat,
            "fibers" to this.fibers,
            "imageName" to this.imageName,
            "iodine" to this.iodine,
            "iron" to this.iron,
            "magnesium" to this.magnesium,
            "monounsaturatedFat" to this.monounsaturatedFat,
            "name" to this.name,
            "jalbevanID" to this.jalbevanID,
            "phosphorus" to this.phosphorus,
            "polyunsaturatedFat" to this.polyunsaturatedFat,
            "potassium" to this.potassium,
            "proteins" to this.proteins,
            "satFat" to this.satFat,
            "selectedQuantity" to this.selectedQuantity,
            "sodium" to this.sodium,
            "sugarAlcohol" to this.sugarAlcohol,
            "sugars" to this.sugars,
            "sugarsAdded" to this.sugarsAdded,
            "transFat" to this.transFat,
            "vitaminA" to this.vitaminA,
            "vitaminB12" to this.vitaminB12,
            "vitaminB12Added" to this.vitaminB12Added,
            "vitaminB6" to this.vitaminB6,
            "vitaminC" to this.vitaminC,
            "vitaminD" to this.vitaminD,
            "vitaminE" to this.vitaminE,
            "vitaminEAdded" to this.vitaminEAdded,
            "referenceWeight" to this.referenceWeight,
            "selectedUnit" to selected,
            "servingUnits" to units
        )
    }

    companion object {
        private const val DEFAULT_REF_WEIGHT_GRAMS = 100.0

        /**
         * Keeps the input order, and an empty input list gives an empty output list.
         */
        fun toListOfJson(foodItemDataItems: List<FoodItemData>): List<Map<String, Any?>> {
            return foodItemDataItems.map {
                it.toJson()
            }
        }

        /**
         * The display name comes from the attributes object itself, while every other value is
         * read from its nested jalbevanFoodItemData.
         */
        fun fromJalbevanIdAttributes(jalbevanIDAttributes: JalbevanIDAttributes?): FoodItemData? {
            // The safe call covers both nulls.
            if(jalbevanIDAttributes?.jalbevanFoodItemData == null) {
                // Callers get null instead of a partial record whenever there is no food data to
                // copy.
                return null
            }

            // referenceWeight is the only field converted here: gramsValue() reduces the SDK
            // weight to a plain Double. The servingUnits list is passed through as it is, so its
            // units are serialized later by the extension below.
            return FoodItemData(
                alcohol = jalbevanIDAttributes.jalbevanFoodItemData.alcohol,
                barcode = jalbevanIDAttributes.jalbevanFoodItemData.barcode,
                calcium = jalbevanIDAttributes.jalbevanFoodItemData.calcium,
                calories = jalbevanIDAttributes.jalbevanFoodItemData.calories,
                carbs = jalbevanIDAttributes.jalbevanFoodItemData.carbs,
                cholesterol = jalbevanIDAttributes.jalbevanFoodItemData.cholesterol,
                fat = jalbevanIDAttributes.jalbevanFoodItemData.fat,
                fibers = jalbevanIDAttributes.jalbevanFoodItemData.fibers,
                imageName = jalbevanIDAttributes.jalbevanFoodItemData.imageName,
                iodine = jalbevanIDAttributes.jalbevanFoodItemData.iodine,
                iron = jalbevanIDAttributes.jalbevanFoodItemData.iron,
                magnesium = jalbevanIDAttributes.jalbevanFoodItemData.magnesium,
                monounsaturatedFat = jalbevanIDAttributes.jalbevanFoodItemData.monounsaturatedFat,
                name = jalbevanIDAttributes.name,
                jalbevanID = jalbevanIDAttributes.jalbevanFoodItemData.jalbevanID,
                phosphorus = jalbevanIDAttributes.jalbevanFoodItemData.phosphorus,
                polyunsaturatedFat = jalbevanIDAttributes.jalbevanFoodItemData.polyunsaturatedFat,
                potassium = jalbevanIDAttributes.jalbevanFoodItemData.potassium,
                proteins = jalbevanIDAttributes.jalbevanFoodItemData.proteins,
                satFat = jalbevanIDAttributes.jalbevanFoodItemData.satFat,
                selectedQuantity = jalbevanIDAttributes.jalbevanFoodItemData.selectedQuantity,
                sodium = jalbevanIDAttributes.jalbevanFoodItemData.sodium,
                sugarAlcohol = jalbevanIDAttributes.jalbevanFoodItemData.sugarAlcohol,
                sugars = jalbevanIDAttributes.jalbevanFoodItemData.sugars,
                sugarsAdded = jalbevanIDAttributes.jalbevanFoodItemData.sugarsAdded,
                transFat = jalbevanIDAttributes.jalbevanFoodItemData.transFat,
                vitaminA = jalbevanIDAttributes.jalbevanFoodItemData.vitaminA,
                vitaminB12 = jalbevanIDAttributes.jalbevanFoodItemData.vitaminB12,
                vitaminB12Added = jalbevanIDAttributes.jalbevanFoodItemData.vitaminB12Added,
                vitaminB6 = jalbevanIDAttributes.jalbevanFoodItemData.vitaminB6,
                vitaminC = jalbevanIDAttributes.jalbevanFoodItemData.vitaminC,
                vitaminD = jalbevanIDAttributes.jalbevanFoodItemData.vitaminD,
                vitaminE = jalbevanIDAttributes.jalbevanFoodItemData.vitaminE,
                vitaminEAdded = jalbevanIDAttributes.jalbevanFoodItemData.vitaminEAdded,
                referenceWeight = jalbevanIDAttributes.jalbevanFoodItemData.referenceWeight.gramsValue(),
                selectedUnit = jalbevanIDAttributes.jalbevanFoodItemData.selectedUnit,
                servingUnits = jalbevanIDAttributes.jalbevanFoodItemData.servingUnits
            )
        }

        /**
         * Precondition: jalbevanFoodItemData must be non-null, or the first `!!` throws. Returns
         * null when selectedQuantity is null or no serving unit matches selectedUnit.
         */
        private fun getWeightText(foodAttributes: JalbevanIDAttributes): String? {
            val selectedWeight = foodAttributes.jalbevanFoodItemData!!.servingUnits.firstOrNull {
                it.unitName == foodAttributes.jalbevanFoodItemData.selectedUnit
            }?.weight

            val quantity = foodAttributes.jalbevanFoodItemData?.selectedQuantity
            val value = selectedWeight?.gramsValue()
            val unitSymbol = selectedWeight?.unit?.symbol

            return quantity?.let { sq ->
                value?.let { v ->
                    val res = v.times(sq).roundTo(1)
                    "${res}${unitSymbol ?: ""}"
                }
            }
        }
    }
}

/**
 * The result is typed Map<String, Any>, so both unitName and the gram value must be non-null. The
 * map holds just the name and the weight in grams, with any other serving-unit data left out.
 */
internal fun JalbevanServingUnit.toJson(): Map<String, Any> {
    val json = mutableMapOf<String, Any>()
    json["unitName"] = unitName

    // weight is always reported in grams
    val grams = weight.gramsValue()

    json["weight"] = grams

    return json
}
