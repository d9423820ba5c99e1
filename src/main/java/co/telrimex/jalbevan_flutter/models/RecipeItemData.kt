/*
 * Wraps the recipe part of JalbevanIDAttributes together with already converted FoodItemData and
 * turns it into a map for the platform channel. fromJalbevanIdAttributes builds an instance only
 * when the attributes carry a recipe, and toJson then serializes every serving unit and resolves
 * the selected one by name.
 */
package co.telrimex.jalbevan_flutter.models

import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanIDAttributes
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanServingUnit

data class RecipeItemData(
    val filenameIcon: String,
    val foodItems: List<FoodItemData>,
    val name: String,
    val jalbevanID: String,
    val selectedQuantity: Double,
    val selectedUnit: String,
    val servingUnits: List<JalbevanServingUnit>
) {
    companion object {
        /**
         * Returns null when jalbevanFoodRecipe is absent; otherwise every field comes from that
         * recipe except name, which is taken from the attributes themselves.
         */
        fun fromJalbevanIdAttributes(
            jalbevanIDAttributes: JalbevanIDAttributes,
            foodItems: List<FoodItemData>
        ): RecipeItemData? =
            if (jalbevanIDAttributes.jalbevanFoodRecipe != null) {
                RecipeItemData(
                    filenameIcon = jalbevanIDAttributes.jalbevanFoodRecipe.filenameIcon,
                    foodItems = foodItems,
                    name = jalbevanIDAttributes.name,
                    jalbevanID = jalbevanIDAttributes.jalbevanFoodRecipe.jalbevanID,
                    selectedQuantity = jalbevanIDAttributes.jalbevanFoodRecipe.selectedQuantity,
                    selectedUnit = jalbevanIDAttributes.jalbevanFoodRecipe.selectedUnit,
                    servingUnits = jalbevanIDAttributes.jalbevanFoodRecipe.servingUnits
                )
            } else null
    }

    fun toJson(): Map<String, Any> {
        val servingUnits: MutableList<Map<String, Any?>> = mutableListOf()
        var selected: Map<String, Any?> = mutableMapOf()

        this.servingUnits.forEach {
            servingUnits.add(it.toJson())
            // Matching is by unitName, so if several units share the selected name the last one
            // wins, and if none matches, selected stays an empty map.
            if (it.unitName == selectedUnit) {
                selected = it.toJson()
            }
        }

        // foodItems is only included when there are any
        val json: MutableMap<String, Any> = mutableMapOf("filenameIcon" to filenameIcon)
        if (foodItems.isNotEmpty()) {
            json["foodItems"] = FoodItemData.toListOfJson(foodItems)
        }
        json["name"] = name
        json["jalbevanID"] = jalbevanID
        json["selectedQuantity"] = selectedQuantity
        // The selectedUnit key carries the matched serving unit's map, not the unit name string
        // held by this object.
        json["selectedUnit"] = selected
        json["servingUnits"] = servingUnits
        return json
    }

}
