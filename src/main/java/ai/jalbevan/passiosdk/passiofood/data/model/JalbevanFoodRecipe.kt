/*
 * Builds a recipe from its ingredient items and works out serving units and sizes from the
 * ingredients' combined gram weight when none are supplied. The first serving size becomes the
 * selected unit and quantity. Each ingredient's quantity is then rescaled so that the ingredients
 * together weigh what the selected serving weighs. Init must set servingUnits, then servingSizes,
 * then the selection before the rescale, because computedWeight reads all three.
 */
package ai.jalbevan.passiosdk.passiofood.data.model

import ai.jalbevan.passiosdk.passiofood.data.measurement.Grams
import ai.jalbevan.passiosdk.passiofood.data.measurement.UnitMass

private const val SERVING_UNIT_NAME = "serving"

data class JalbevanFoodRecipe(var jalbevanID: String,
                            var name: String,
                            var filenameIcon: String,
                            private val _Jalbevan_servingSizes: List<JalbevanServingSize>?,
                            private val _Jalbevan_servingUnits: List<JalbevanServingUnit>?,
                            var foodItems: List<JalbevanFoodItemData>,
                            private val preselectedQuantity: Double? = null,
                            private val preselectedUnit: String? = null
) {

    var servingUnits: List<JalbevanServingUnit>

    var servingSizes: List<JalbevanServingSize>

    var selectedUnit: String
    var selectedQuantity: Double

    init {

        // The preselected size is built only when both quantity and unit are given, and it is
        // later put first so that it becomes the selection.
        val preselectedServingSize = if(preselectedQuantity != null && preselectedUnit != null) {
            JalbevanServingSize(preselectedQuantity, preselectedUnit)
        } else {
            null
        }

        // calculate sum
        var weight = 0.0
        if (foodItems.isNotEmpty()) {
            // reduce throws on an empty list, so the guard leaves weight at 0 when there are no
            // ingredients.
            weight = foodItems.map { it.computedWeight().gramsValue()
            }.reduce { acc, item ->
                acc + item
            }
        }

        // 1. computing possible serving units
        val _tmpUnits = mutableListOf<JalbevanServingUnit>()

        // Supplied units are used as given; otherwise a "serving" unit weighs the full total and
        // the gram unit weighs 1 g.
        _Jalbevan_servingUnits?.let {
            _tmpUnits.addAll(it)
        } ?: run {
            _tmpUnits.add(JalbevanServingUnit(SERVING_UNIT_NAME, UnitMass(Grams(),  weight)))
            _tmpUnits.add(JalbevanServingUnit(Grams.unitName, UnitMass(Grams(),  1.0)))
        }
        servingUnits = _tmpUnits

        var _tmpSizes = _Jalbevan_servingSizes
        // With neither list supplied, ingredients totalling 250 g give sizes of 1 serving and 250
        // grams.
        if (_tmpSizes == null && _Jalbevan_servingUnits == null) {
            _tmpSizes = listOf(JalbevanServingSize(1.0, SERVING_UNIT_NAME),
                JalbevanServingSize(weight, Grams.unitName))
        }
        else if (_tmpSizes == null) {
            // With only units supplied, there is a single size of 1 of the first listed unit.
            _tmpSizes = _Jalbevan_servingUnits?.let {
                listOf(JalbevanServingSize(1.0, it[0].unitName))
            }
        }

        val _tmpMutableSizes = _tmpSizes!!.toMutableList()
        preselectedServingSize?.let {ssz ->
            _tmpMutableSizes.add(0, ssz)
        }
        servingSizes = _tmpMutableSizes

        selectedUnit = servingSizes.first().unitName
        selectedQuantity = servingSizes.first().quantity

        computeNewAmountNumbersForIngredients()
    }

    fun getFdcCodes():List<String?>? {
        if (foodItems.isEmpty()) {
            return null
        }
        return foodItems.map { it.fdcCode }
    }

    /**
     * Ingredients totalling 200 g with a 1-serving unit of 200 g and 2 servings selected give a
     * ratio of 400/200 = 2, doubling each quantity.
     */
    private fun computeNewAmountNumbersForIngredients() {
        if(foodItems.isEmpty()) return

        val foodItemsSum = foodItems.map { it.computedWeight().gramsValue() }.reduce { acc, item -> acc + item }
        val foodRecipeWeight = computedWeight().gramsValue()
        val newQuantityRatio = foodRecipeWeight/foodItemsSum
        foodItems.forEach { it.selectedQuantity *= newQuantityRatio }
    }

    /**
     * Returns 0 g when selectedUnit matches no serving unit, which makes the rescale ratio 0.
     */
    private fun computedWeight(): UnitMass {
        val selectedServing = servingUnits.firstOrNull { it.unitName == selectedUnit }
        selectedServing?.let {
            return UnitMass(Grams(), it.weight.gramsValue() * selectedQuantity )
        } ?: run {
            return UnitMass(Grams(), 0.0)
        }
    }
}
