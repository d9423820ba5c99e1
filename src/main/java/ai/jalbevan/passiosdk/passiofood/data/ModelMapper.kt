package ai.jalbevan.passiosdk.passiofood.data

import ai.jalbevan.passiosdk.passiofood.data.measurement.Grams
import ai.jalbevan.passiosdk.passiofood.data.measurement.UnitMass
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanIDEntityType
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanServingSize
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanServingUnit
import ai.jalbevan.passiosdk.passiofood.data.model.internal.CondimentResult
import ai.jalbevan.passiosdk.passiofood.data.model.internal.FoodEntityResult
import ai.jalbevan.passiosdk.passiofood.data.model.internal.FoodItemDataResult
import ai.jalbevan.passiosdk.passiofood.data.model.internal.FoodItemOrigin
import ai.jalbevan.passiosdk.passiofood.data.model.internal.FoodItemsResult
import ai.jalbevan.passiosdk.passiofood.data.model.internal.NutritionValuesResult
import ai.jalbevan.passiosdk.passiofood.data.model.internal.JalbevanAlternativeResult
import ai.jalbevan.passiosdk.passiofood.data.model.internal.RecipeConstructorResult
import ai.jalbevan.passiosdk.passiofood.data.model.internal.SynonymResult
import android.database.Cursor
import org.json.JSONArray
import org.json.JSONObject

/**
 * headerMaps maps a table key to its column-name-to-index map. Every lookup marked !! throws
 * NullPointerException if the table key or that column is missing, so the map must be built from
 * the same schema these names expect.
 */
class ModelMapper(private val headerMaps: HashMap<String, HashMap<String, Int>>) {

    fun mapFoodEntityResult(cursor: Cursor): FoodEntityResult {
        val foodEntityHeaders = headerMaps["foodEntities"]!!
        return FoodEntityResult(
            jalbevanId = cursor.getString(foodEntityHeaders["jalbevanID"]!!),
            name = cursor.getString(foodEntityHeaders["name"]!!),
            iconFile = cursor.getString(foodEntityHeaders["filename_icon"]!!),
            type = JalbevanIDEntityType.fromString(cursor.getString(foodEntityHeaders["entity_type"]!!))
        )
    }

    fun mapCondimentResult(cursor: Cursor): CondimentResult {
        val foodCondimentsHeaders = headerMaps["foodCondiments"]!!
        return CondimentResult(
            condiment = cursor.getString(foodCondimentsHeaders["condiment"]!!),
            number = cursor.getDouble(foodCondimentsHeaders["number"]!!),
            unit = cursor.getString(foodCondimentsHeaders["unit"]!!).emptyToNull(),
            size = cursor.getString(foodCondimentsHeaders["size"]!!).emptyToNull()
        )
    }

    fun mapFoodItemsResult(cursor: Cursor): FoodItemsResult {
        val foodItemsHeaders = headerMaps["foodItems"]!!
        return FoodItemsResult(
            jalbevanId = cursor.getString(foodItemsHeaders["jalbevanID"]!!),
            displayName = cursor.getString(foodItemsHeaders["display_name"]!!),
            icon = cursor.getString(foodItemsHeaders["filename_icon"]!!),
            nutritionID = cursor.getString(foodItemsHeaders["nutritionID"]!!),
            defaultNumberOfUnits = cursor.getDouble(foodItemsHeaders["default_number"]!!),
            defaultUnit = cursor.getString(foodItemsHeaders["default_unit"]!!).emptyToNull(),
            defaultSize = cursor.getString(foodItemsHeaders["default_size"]!!).emptyToNull()
        )
    }

    fun mapSynonymResult(cursor: Cursor): SynonymResult {
        val synonymsHeaders = headerMaps["synonyms"]!!
        return SynonymResult(
            id = cursor.getString(synonymsHeaders["id"]!!),
            synonym = cursor.getString(synonymsHeaders["name"]!!)
        )
    }

    fun mapFoodItemDataResult(cursor: Cursor): FoodItemDataResult {
        val foodDataHeaders = headerMaps["data"]!!

        return FoodItemDataResult(
            origins = foodDataHeaders["origins"]?.let { mapFoodItemOrigins(cursor.getString(it)) },
            id = cursor.getString(foodDataHeaders["id"]!!),
            name = cursor.getString(foodDataHeaders["name"]!!),
            visualFlag = cursor.getInt(foodDataHeaders["visual"]!!),
            children = mapJalbevanAlternatives(cursor.getString(foodDataHeaders["children"]!!)),
            parents = mapJalbevanAlternatives(cursor.getString(foodDataHeaders["parents"]!!)),
            nutritionValues = mapNutritionValuesResult(cursor.getString(foodDataHeaders["nutrition"]!!)),
            servings = mapServingUnits(cursor.getString(foodDataHeaders["units"]!!)),
            servingSizes = mapServingSizes(cursor.getString(foodDataHeaders["servings"]!!)),
            productMetadata = cursor.getStringOptional(foodDataHeaders["product"]!!),
            recipe = mapRecipeConstruct(cursor.getString(foodDataHeaders["recipe"]!!)),
            imageName = cursor.getStringOptional(foodDataHeaders["imagename"]!!)
        )
    }

    private fun mapRecipeConstruct(json: String?): List<RecipeConstructorResult>? {
        if (json == null)
            return null
        val recipeConstructorResults = mutableListOf<RecipeConstructorResult>()
        // A malformed JSON string makes JSONArray throw JSONException. An element missing "id",
        // "number" or "unit" makes the getter throw too, so one bad entry fails the whole row.
        val recipeConstructorResultsJsonArray = JSONArray(json)
        for (i in 0 until recipeConstructorResultsJsonArray.length()) {
            val recipeConstructorResultsJson = recipeConstructorResultsJsonArray.getJSONObject(i)
            val id = recipeConstructorResultsJson.getString("id")
            val number = recipeConstructorResultsJson.getDouble("number")
            val unit = recipeConstructorResultsJson.getString("unit")
            recipeConstructorResults.add(
                RecipeConstructorResult(
                    jalbevanId = id,
                    unitQuantity = number,
                    unit = unit
                )
            )
        }
        return recipeConstructorResults
    }

    private fun mapServingSizes(json: String?): List<JalbevanServingSize>? {
        if (json == null)
            return null
        val servingSizes = mutableListOf<JalbevanServingSize>()
        val servingSizesJsonArray = JSONArray(json)
        // An empty array gives null, not an empty list, so "[]" and an SQL NULL look the same to
        // callers. Recipe and alternatives lists instead return an empty list for "[]".
        if (servingSizesJsonArray.length() == 0)
            return null
        for (i in 0 until servingSizesJsonArray.length()) {
            val servingSizesJson = servingSizesJsonArray.getJSONObject(i)
            val numberOfUnits = servingSizesJson.getDouble("number")
            val unit = servingSizesJson.getString("unit")
            servingSizes.add(
                JalbevanServingSize(
                    numberOfUnits = numberOfUnits,
                    unitName = unit
                )
            )
        }
        return servingSizes
    }

    private fun mapServingUnits(json: String?): List<JalbevanServingUnit>? {
        if (json == null)
            return null
        val servingUnits = mutableListOf<JalbevanServingUnit>()
        val servinguntsJsonArray = JSONArray(json)
        // As with serving sizes, "[]" becomes null rather than an empty list.
        if (servinguntsJsonArray.length() == 0)
            return null
        for (i in 0 until servinguntsJsonArray.length()) {
            val servinguntsJson = servinguntsJsonArray.getJSONObject(i)
            val unitName = servinguntsJson.getString("unit")
            val weight = servinguntsJson.getDouble("weight")
            servingUnits.add(
                JalbevanServingUnit(
                    unitName = unitName,
                    measures = UnitMass(
                        unit = Grams(),
                        selectedUnitAmount = weight
                    )
                )
            )
        }
        return servingUnits
    }

    private fun mapNutritionValuesResult(json: String?): NutritionValuesResult? {
        if (json == null)
            return null
        val nutritionValuesJson = JSONObject(json)
        return NutritionValuesResult(
            quantity = 100,
            calories = nutritionValuesJson.getDoubleOptional("calories"),
            fat = nutritionValuesJson.getDoubleOptional("fat"),
            saturatedFat = nutritionValuesJson.getDoubleOptional("satFat"),
            monounsaturatedFat = nutritionValuesJson.getDoubleOptional("monounsaturatedFat"),
            polyunsaturatedFat = nutritionValuesJson.getDoubleOptional("polyunsaturatedFat"),
            cholesterol = nutritionValuesJson.getDoubleOptional("cholesterol"),
            sodium = nutritionValuesJson.getDoubleOptional("sodium"),
            carbs = nutritionValuesJson.getDoubleOptional("carbs"),
            protein = nutritionValuesJson.getDoubleOptional("protein"),
            iron = nutritionValuesJson.getDoubleOptional("iron"),
            vitaminC = nutritionValuesJson.getDoubleOptional("vitaminC"),
            vitaminA = nutritionValuesJson.getDoubleOptional("vitaminA"),
            calcium = nutritionValuesJson.getDoubleOptional("calcium"),
            potassium = nutritionValuesJson.getDoubleOptional("potassium"),
            fiber = nutritionValuesJson.getDoubleOptional("fiber"),
            transFat = nutritionValuesJson.getDoubleOptional("transFat"),
            sugar = nutritionValuesJson.getDoubleOptional("sugars"),
            alcohol = nutritionValuesJson.getDoubleOptional("alcohol"),
            sugarTotal = nutritionValuesJson.getDoubleOptional("sugarTotal"),
            sugarAlcohol = nutritionValuesJson.getDoubleOptional("sugarAdded"),
            vitaminD = nutritionValuesJson.getDoubleOptional("vitaminD"),
            sugarsAdded = nutritionValuesJson.getDoubleOptional("sugarAlcohol"),
            vitamin_b12_added = nutritionValuesJson.getDoubleOptional("vitaminB12Added"),
            vitamin_b12 = nutritionValuesJson.getDoubleOptional("vitaminB12"),
            vitamin_b6 = nutritionValuesJson.getDoubleOptional("vitaminB6"),
            vitamin_e = nutritionValuesJson.getDoubleOptional("vitaminE"),
            vitamin_e_added = nutritionValuesJson.getDoubleOptional("vitaminEAdded"),
            magnesium = nutritionValuesJson.getDoubleOptional("magnesium"),
            phosphorus = nutritionValuesJson.getDoubleOptional("phosphorus"),
            iodine = nutritionValuesJson.getDoubleOptional("iodine")
        )
    }

    fun mapJalbevanAlternatives(json: String?): List<JalbevanAlternativeResult>? {
        if (json == null)
            return null
        val jalbevanAlternatives = mutableListOf<JalbevanAlternativeResult>()

        // Each element needs "id". "number" and "unit" may be absent.
        val jalbevanAlternativesJsonArray = JSONArray(json)
        for (i in 0 until jalbevanAlternativesJsonArray.length()) {
            val jalbevanAlternativesJson = jalbevanAlternativesJsonArray.getJSONObject(i)
            jalbevanAlternatives.add(
                JalbevanAlternativeResult(
                    jalbevanId = jalbevanAlternativesJson.getString("id"),
                    numberOfUnits = jalbevanAlternativesJson.getDoubleOptional("number"),
                    unit = jalbevanAlternativesJson.getStringOptional("unit")
                )
            )
        }
        return jalbevanAlternatives
    }

    fun mapFoodItemOrigins(json: String?): FoodItemOrigin? {
        if (json == null)
            return null

        val foodItemOriginJsonArray = JSONArray(json)
        // Only the first origin is kept and the rest are ignored. An empty array makes
        // getJSONObject(0) throw JSONException.
        val foodItemOriginJson = foodItemOriginJsonArray.getJSONObject(0)

        val jalbevanId = foodItemOriginJson.getString("id")
        val source = foodItemOriginJson.getString("source")
        return FoodItemOrigin(
            jalbevanId = jalbevanId,
            source = source
        )
    }

    fun mapChildren(cursor: Cursor): List<JalbevanAlternativeResult>? {
        // This reads the "foodData" header map, not the "data" map used by mapFoodItemDataResult,
        // so both keys must be present when this is called.
        val foodDataHeaders = headerMaps["foodData"]!!
        val children = cursor.getString(foodDataHeaders["children"]!!)
        // An SQL NULL in the children column gives null, while "[]" gives an empty list.
        return children?.let { mapJalbevanAlternatives(it) }
    }

    /**
     * A null index (column not in the header map) and an SQL NULL value both give null. Plain
     * getDouble would return a number even for NULL, so a missing value could not be told apart
     * from a real one.
     */
    private fun Cursor.getDoubleOptional(columnIndex: Int?): Double? {
        if (columnIndex == null)
            return null
        return if (this.isNull(columnIndex)) {
            null
        } else {
            getDouble(columnIndex)
        }
    }

    /**
     * Same two cases as getDoubleOptional, for text columns.
     */
    private fun Cursor.getStringOptional(columnIndex: Int?): String? {
        if (columnIndex == null)
            return null
        return if (this.isNull(columnIndex)) {
            null
        } else {
            getString(columnIndex)
        }
    }

    /**
     * Text columns that store "" for "no value" become null, so unit and size are either null or
     * non-empty.
     */
    private fun String.emptyToNull(): String? {
        if (this.isEmpty())
            return null
        return this
    }
}
