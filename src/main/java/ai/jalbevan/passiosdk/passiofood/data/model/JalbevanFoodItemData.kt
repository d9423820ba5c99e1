/*
 * Holds one food item's identity, its serving options and its nutrient amounts, and scales those
 * amounts to whichever serving is currently selected. One secondary constructor fills it from a
 * food-item result: it copies the serving lists and nutrition values and can put a preselected
 * serving first. The other builds it from a UPC product: servings come from the product's
 * portions, nutrients are matched by short name, and the reference weight is fixed at 100 g. The
 * selection is the pair selectedUnit and selectedQuantity. computedWeight turns that pair into
 * grams through servingUnits, and every total method scales a stored nutrient by that weight
 * divided by referenceWeight.
 */
package ai.jalbevan.passiosdk.passiofood.data.model

import ai.jalbevan.passiosdk.passiofood.data.BARCODE_ICON
import ai.jalbevan.passiosdk.passiofood.data.OCR_ICON
import ai.jalbevan.passiosdk.passiofood.data.measurement.Grams
import ai.jalbevan.passiosdk.passiofood.data.measurement.Kilograms
import ai.jalbevan.passiosdk.passiofood.data.measurement.Milligrams
import ai.jalbevan.passiosdk.passiofood.data.measurement.Milliliters
import ai.jalbevan.passiosdk.passiofood.data.measurement.UnitMass
import ai.jalbevan.passiosdk.passiofood.data.model.internal.FoodItemDataResult
import ai.jalbevan.passiosdk.passiofood.upc.UPCProduct
import ai.jalbevan.passiosdk.passiofood.upc.UPCWeight
import ai.jalbevan.passiosdk.passiofood.utils.roundTo

/**
 * Only the three constructor properties take part in the generated equals, hashCode, toString and
 * copy. Every field declared in the body is left out of them.
 */
data class JalbevanFoodItemData(
    var jalbevanID: String = "",
    var name: String = "",
    var imageName: String = "",
) : Cloneable {

    /**
     * The constructors shown never set this field, so it keeps the item value even when the UPC
     * constructor is called with another entity type.
     */
    var entityType: JalbevanIDEntityType = JalbevanIDEntityType.item
        internal set
    var children: List<JalbevanAlternative>? = null
        internal set
    var siblings: List<JalbevanAlternative>? = null
        internal set
    var parents: List<JalbevanAlternative>? = null
        internal set
    /**
     * The default unit is grams with a weight of 1 g per unit, so a quantity in this unit is
     * already a gram count.
     */
    var servingUnits: List<JalbevanServingUnit> = listOf(JalbevanServingUnit(Grams.unitName, UnitMass(Grams(), 1.0)))
        internal set
    /**
     * The default serving is 100 of the gram unit, which the next two initializers copy into the
     * selection.
     */
    var servingSizes: List<JalbevanServingSize> = listOf(JalbevanServingSize(100.0, Grams.unitName))
        internal set
    /**
     * Property initializers run in declaration order, so servingSizes above already holds its
     * default when this line reads it.
     */
    var selectedUnit: String = servingSizes.first().unitName
    var selectedQuantity: Double = servingSizes.first().quantity
    /**
     * Nutrient fields hold amounts per this weight. It stays at 0 g unless a constructor replaces
     * it.
     */
    var referenceWeight = UnitMass(Grams(), 0.0)

    /**
     * Nutrient fields are null when unknown. The total methods turn null into 0.0, so an unknown
     * amount reads the same as zero.
     */
    var fat: Double? = null
    var proteins: Double? = null
    var carbs: Double? = null
    var calories: Double? = null
    var cholesterol: Double? = null
    var sodium: Double? = null
    var fibers: Double? = null
    var iron: Double? = null
    var vitaminC: Double? = null
    var vitaminA: Double? = null
    var calcium: Double? = null
    var potassium: Double? = null
    var satFat: Double? = null
    var monounsaturatedFat: Double? = null
    var polyunsaturatedFat: Double? = null
    var alcohol: Double? = null
    var sugars: Double? = null
    var sugarTotal: Double? = null
    var sugarsAdded: Double? = null
    var vitaminD: Double? = null
    var sugarAlcohol: Double? = null
    var vitaminB12Added: Double? = null
    var vitaminB12: Double? = null
    var vitaminB6: Double? = null
    var vitaminE: Double? = null
    var vitaminEAdded: Double? = null
    var magnesium: Double? = null
    var phosphorus: Double? = null
    var iodine: Double? = null
    var fdcCode: String? = null
        internal set
    var barcode: String? = null
        internal set
    var ingredientsDescription: String? = null
        internal set
    var transFat: Double? = null

    /**
     * Works on the servingUnits property first, then the serving sizes, then the selection. The
     * selection depends on the final serving list, so this order matters.
     */
    constructor(
        foodItemDataResult: FoodItemDataResult,
        imageName: String,
        children: List<JalbevanAlternative>?,
        siblings: List<JalbevanAlternative>?,
        parents: List<JalbevanAlternative>?,
        preselectedQuantity: Double? = null,
        preselectedUnit: String? = null,
    ) : this(
        jalbevanID = foodItemDataResult.id,
        name = foodItemDataResult.name,
        imageName = imageName,
    ) {
        entityType = JalbevanIDEntityType.item
        this.children = children
        this.siblings = siblings
        this.parents = parents
        this.servingUnits = foodItemDataResult.jalbevanServingUnits
            ?: listOf(JalbevanServingUnit(Grams.unitName, UnitMass(Grams(), 1.0)))
        // Relies on servingUnits being assigned just above. The fallback is one of the first
        // serving unit, and an empty jalbevanServingUnits list makes first() throw.
        val servingSizes = (foodItemDataResult.jalbevanServingSizes
            ?: listOf(JalbevanServingSize(1.0, servingUnits.first().unitName))).toMutableList()

        // The preselected serving is added only when both parts are given. Placing it at index 0
        // makes it the selected serving below. For example, [1 cup] with (2, "slice") becomes [2
        // slice, 1 cup]. The unit is not checked against servingUnits, and an unmatched unit makes
        // computedWeight return 0 g.
        if (preselectedQuantity != null && preselectedUnit != null) {
            servingSizes.add(
                index = 0,
                element = JalbevanServingSize(preselectedQuantity, preselectedUnit),
            )
        }
        this.servingSizes = servingSizes

        // Reads the property just assigned, which is the same list as the local one.
        this.selectedUnit = this.servingSizes.first().unitName
        this.selectedQuantity = this.servingSizes.first().quantity

        // When nutritionValuesResult is null, every nutrient stays null and referenceWeight stays
        // at 0 g.
        foodItemDataResult.let { jalbevanFoodItemData ->
            jalbevanFoodItemData.nutritionValuesResult?.let { nutritionValuesResult ->
                this.referenceWeight = UnitMass(Grams(), nutritionValuesResult.referenceWeight.toDouble())

                this.fat = nutritionValuesResult.fat
                this.proteins = nutritionValuesResult.protein
                this.carbs = nutritionValuesResult.carbs
                this.calories = nutritionValuesResult.cal
                this.cholesterol = nutritionValuesResult.cholesterol
                this.sodium = nutritionValuesResult.sodium
                this.fibers = nutritionValuesResult.fiber
                this.iron = nutritionValuesResult.iron
                this.vitaminC = nutritionValuesResult.vitaminC
                this.vitaminA = nutritionValuesResult.vitaminA
                this.calcium = nutritionValuesResult.calcium
                this.potassium = nutritionValuesResult.potassium
                this.satFat = nutritionValuesResult.satFat
                this.monounsaturatedFat = nutritionValuesResult.monoSatFat
                this.polyunsaturatedFat = nutritionValuesResult.polySatFat
                this.alcohol = nutritionValuesResult.alcohol
                this.sugars = nutritionValuesResult.sugars
                this.sugarTotal = nutritionValuesResult.sugarTotal
                this.sugarsAdded = nutritionValuesResult.sugarAdded
                this.vitaminD = nutritionValuesResult.vitaminD
                this.sugarAlcohol = nutritionValuesResult.sugarAlcohol
                this.vitaminB12Added = nutritionValuesResult.vitaminB12Added
                this.vitaminB12 = nutritionValuesResult.vitaminB12
                this.vitaminB6 = nutritionValuesResult.vitaminB6
                this.vitaminE = nutritionValuesResult.vitaminE
                this.vitaminEAdded = nutritionValuesResult.vitaminEAdded
                this.magnesium = nutritionValuesResult.magnesium
                this.phosphorus = nutritionValuesResult.phosphorus
                this.iodine = nutritionValuesResult.iodine
            }

            // These two fields are set whether or not nutrition values were present.
            this.fdcCode = foodItemDataResult.origins?.id
            this.barcode = foodItemDataResult.productReference
        }
    }

    /**
     * The barcode icon is used only for the barcode entity type. Any other type gets the OCR icon.
     */
    constructor(upcProduct: UPCProduct, entityType: JalbevanIDEntityType) : this(
        jalbevanID = upcProduct.branded.upc,
        name = upcProduct.name,
        imageName = if (entityType == JalbevanIDEntityType.barcode)
            BARCODE_ICON
        else
            OCR_ICON,
    ) {
        // For UPC products the barcode equals jalbevanID.
        barcode = upcProduct.branded.upc

        // Serving sizes follow the order of the portions. A portion with a name and suggested
        // quantities yields one size per quantity. Otherwise a name and a single quantity yield
        // one size. A portion without a name yields none.
        servingSizes = mutableListOf<JalbevanServingSize>().apply {
            upcProduct.portions?.forEach { upcPortion ->
                when {
                    upcPortion.suggestedQuantity != null &&
                            upcPortion.name != null -> addAll(upcPortion.suggestedQuantity!!.map { JalbevanServingSize(it, upcPortion.name!!) })
                    upcPortion.quantity != null &&
                            upcPortion.name != null -> this.add(JalbevanServingSize(upcPortion.quantity!!, upcPortion.name!!))
                }
            }
        }
        // first() throws NoSuchElementException if no portion produced a serving size, for example
        // when portions is null.
        selectedQuantity = servingSizes.first().quantity
        selectedUnit = servingSizes.first().unitName

        // Only portions with both a name and a weight become units. toUnitMass throws on any unit
        // string it does not recognise, which aborts construction.
        servingUnits = mutableListOf<JalbevanServingUnit>().apply {
            upcProduct.portions?.forEach { upcPortion ->
                upcPortion.name?.let { name ->
                    upcPortion.weight?.let { weight ->
                        this.add(JalbevanServingUnit(name, weight.toUnitMass()))
                    }
                }
            }

            // Grams is always added last. If a portion shares its name, computedWeight's
            // firstOrNull lookup finds the portion's weight first.
            add(JalbevanServingUnit(Grams.unitName, UnitMass(Grams(), 1.0)))
        }

        // UPC nutrient amounts are treated as per 100 g. With 30 g of fat and a 50 g serving,
        // totalFat gives 15.0.
        referenceWeight = UnitMass(Grams(), 100.0)

        ingredientsDescription = upcProduct.branded.ingredients

        // Names that do not match any branch are ignored, and a repeated name keeps the last
        // amount. The "sugarTotal" name fills sugars, which totalSugars reads, and the sugarTotal
        // field stays null here.
        upcProduct.nutrients?.forEach { upcNutrient ->
            when (upcNutrient.nutrient?.shortName) {
                "fat" -> fat = upcNutrient.amount
                "protein" -> proteins = upcNutrient.amount
                "carbs" -> carbs = upcNutrient.amount
                "calories" -> calories = upcNutrient.amount
                "cholesterol" -> cholesterol = upcNutrient.amount
                "sodium" -> sodium = upcNutrient.amount
                "fibers" -> fibers = upcNutrient.amount
                "iron" -> iron = upcNutrient.amount
                "vitaminC" -> vitaminC = upcNutrient.amount
                "vitaminA" -> vitaminA = upcNutrient.amount
                "calcium" -> calcium = upcNutrient.amount
                "potassium" -> potassium = upcNutrient.amount
                "satFat" -> satFat = upcNutrient.amount
                "monounsaturatedFat" -> monounsaturatedFat = upcNutrient.amount
                "polyunsaturatedFat" -> polyunsaturatedFat = upcNutrient.amount
                "alcohol" -> alcohol = upcNutrient.amount
                "sugarTotal" -> sugars = upcNutrient.amount
                "sugarsAdded" -> sugarsAdded = upcNutrient.amount
                "vitaminD" -> vitaminD = upcNutrient.amount
                "sugarAlcohol" -> sugarAlcohol = upcNutrient.amount
                "vitaminB12Added" -> vitaminB12Added = upcNutrient.amount
                "vitaminB12" -> vitaminB12 = upcNutrient.amount
                "vitaminB6" -> vitaminB6 = upcNutrient.amount
                "vitaminE" -> vitaminE = upcNutrient.amount
                "vitaminEAdded" -> vitaminEAdded = upcNutrient.amount
                "magnesium" -> magnesium = upcNutrient.amount
                "phosphorus" -> phosphorus = upcNutrient.amount
                "iodine" -> iodine = upcNutrient.amount
                "transFat" -> transFat = upcNutrient.amount
            }
        }
    }

    /**
     * Matching is exact, so "G" or "Kg" fall through to the exception. A null value becomes a
     * weight of 0.0 in the matched unit.
     */
    internal fun UPCWeight.toUnitMass() = when (unit) {
        "g" -> UnitMass(Grams(), value ?: 0.0)
        "kg" -> UnitMass(Kilograms(), value ?: 0.0)
        "mg" -> UnitMass(Milligrams(), value ?: 0.0)
        "ml" -> UnitMass(Milliliters(), value ?: 0.0)
        else -> throw IllegalArgumentException("UPCWeight unit not handled -> ${unit}")
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the same list objects and
     * referenceWeight instance as the original.
     */
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * The unit's per-unit weight is multiplied by the quantity. For a "cup" unit of 240 g and a
     * quantity of 1.5, the result is 360 g. If no unit matches selectedUnit, the result is 0 g and
     * every total drops to 0.
     */
    fun computedWeight(): UnitMass {

        // Gather all of the applicable serving units
        // Find the amount selected (label) and get the weight of that amount
        // Apply the amount weight * amount selected (number)
        val selectedUnit = servingUnits.firstOrNull { it.unitName == selectedUnit }?.weight
            ?: return UnitMass(Grams(), 0.0)

        // The local selectedUnit here is the unit's weight and shadows the property of the same
        // name.
        return UnitMass(Grams(), selectedUnit.gramsValue() * selectedQuantity)
    }

    /**
     * Computes value × serving grams ÷ reference grams, rounded to one decimal by roundTo. For 10
     * per 100 g and a 250 g serving, that is 25.0. Each call recomputes the serving weight from
     * the current selection.
     */
    private fun scaleValueByAmount(value: Double?): Double? {
        return if (value == null) {
            return null
        } else {
            roundTo((value * computedWeight().gramsValue()) / referenceWeight.gramsValue(), 1)
        }
    }

    /**
     * Each total method returns 0.0 when the nutrient is unknown.
     */
    fun totalFat() = scaleValueByAmount(fat) ?: 0.0

    /**
     * toInt truncates the already rounded value, so 152.7 becomes 152.
     */
    fun totalCalories() = (scaleValueByAmount(calories) ?: 0.0).toInt()

    fun totalProtein() = scaleValueByAmount(proteins) ?: 0.0

    fun totalCarbs() = scaleValueByAmount(carbs) ?: 0.0

    fun totalSatFat() = scaleValueByAmount(satFat) ?: 0.0

    fun totalMonounsaturatedFat() = scaleValueByAmount(monounsaturatedFat) ?: 0.0

    fun totalPolyunsaturatedFat() = scaleValueByAmount(polyunsaturatedFat) ?: 0.0

    fun totalCholesterol() = scaleValueByAmount(cholesterol) ?: 0.0

    fun totalSodium() = scaleValueByAmount(sodium) ?: 0.0

    fun totalFibers() = scaleValueByAmount(fibers) ?: 0.0

    fun totalTransFat() = scaleValueByAmount(transFat) ?: 0.0

    fun totalSugars() = scaleValueByAmount(sugars) ?: 0.0

    fun totalSugarsAdded() = scaleValueByAmount(sugarsAdded) ?: 0.0

    fun totalAlcohol() = scaleValueByAmount(alcohol) ?: 0.0

    fun totalIron() = scaleValueByAmount(iron) ?: 0.0

    fun totalVitaminC() = scaleValueByAmount(vitaminC) ?: 0.0

    fun totalVitaminA() = scaleValueByAmount(vitaminA) ?: 0.0

    fun totalVitaminD() = scaleValueByAmount(vitaminD) ?: 0.0

    fun totalVitaminB6() = scaleValueByAmount(vitaminB6) ?: 0.0

    fun totalVitaminB12() = scaleValueByAmount(vitaminB12) ?: 0.0

    fun totalCalcium() = scaleValueByAmount(calcium) ?: 0.0

    fun totalPotassium() = scaleValueByAmount(potassium) ?: 0.0

    fun totalMagnesium() = scaleValueByAmount(magnesium) ?: 0.0

    fun totalPhosphorus() = scaleValueByAmount(phosphorus) ?: 0.0

    fun totalSugarAlcohol() = scaleValueByAmount(sugarAlcohol) ?: 0.0

    fun totalVitaminB12Added() = scaleValueByAmount(vitaminB12Added) ?: 0.0

    fun totalVitaminE() = scaleValueByAmount(vitaminE) ?: 0.0

    fun totalVitaminEAdded() = scaleValueByAmount(vitaminEAdded) ?: 0.0

    fun totalIodine() = scaleValueByAmount(iodine) ?: 0.0

    /**
     * Set the selected amount (i.e. "plate", "grams", "oz", etc...)
     *
     * @param amountLabel The amount label for the selected amount.
     * Must match one of the labels from [servingUnits].
     *
     * @return True if the amount label will be able to be found in the list of amount labels.
     */
    fun setSelectedAmountLabel(amountLabel: String): Boolean {
        // The match is exact and case-sensitive. On a miss, selectedUnit is left unchanged and the
        // method returns false.
        servingUnits.firstOrNull { it.unitName == amountLabel } ?: return false
        selectedUnit = amountLabel
        return true
    }

    /**
     * No check is made, so zero or a negative number is stored as given. Zero makes computedWeight
     * and every total 0.
     */
    fun setSelectedAmountNumber(amountNumber: Double) {
        selectedQuantity = amountNumber
    }
}
