/*
 * Turns rows read through an Android Cursor, and JSON text stored in some of their columns, into
 * the SDK's internal result objects. ModelMapper holds, for each table key, a map from column name
 * to column index. Each cursor-based map method fetches its table's map and reads the current row
 * by index, so every column it forces with !! must already be in that map. mapFoodItemDataResult
 * takes the widest path: it reads plain columns directly and passes the JSON-text columns to
 * private parsers for alternatives, nutrition, serving units, serving sizes, recipe and origin.
 * The top-level JSONObject extensions at the end turn a missing or unconvertible key into null
 * instead of an exception, and the nutrition and alternative parsers rely on that.
 */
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
import org.json.JSONException
import org.json.JSONObject

/**
 * The keys read here are "foodEntities", "foodCondiments", "foodItems", "synonyms", "data" and
 * "foodData". A missing table key, or a missing column name inside one, throws a
 * NullPointerException through !! before any cell is read.
 */
class ModelMapper(private val headerMaps: HashMap<String, HashMap<String, Int>>) {

    /**
     * Reads only the row the cursor is on and never moves it, so the caller must position the
     * cursor first. The raw entity_type text goes through JalbevanIDEntityType.fromString.
     */
    fun mapFoodEntityResult(cursor: Cursor): FoodEntityResult {
        val foodEntityHeaders = headerMaps["foodEntities"]!!
        return FoodEntityResult(
            jalbevanID = cursor.getString(foodEntityHeaders["jalbevanID"]!!),
            displayName = cursor.getString(foodEntityHeaders["name"]!!),
            filenameIcon = cursor.getString(foodEntityHeaders["filename_icon"]!!),
            entityType = JalbevanIDEntityType.fromString(cursor.getString(foodEntityHeaders["entity_type"]!!))
        )
    }

    /**
     * An empty unit or size string becomes null through emptyToNull, so callers cannot tell ""
     * apart from an absent value. The number column is read with getDouble.
     */
    fun mapCondimentResult(cursor: Cursor): CondimentResult {
        val foodCondimentsHeaders = headerMaps["foodCondiments"]!!
        return CondimentResult(
            jalbevanID = cursor.getString(foodCondimentsHeaders["condiment"]!!),
            numberOfUnits = cursor.getDouble(foodCondimentsHeaders["number"]!!),
            unit = cursor.getString(foodCondimentsHeaders["unit"]!!).emptyToNull(),
            size = cursor.getString(foodCondimentsHeaders["size"]!!).emptyToNull()
        )
    }

    /**
     * Like mapCondimentResult, an empty default_unit or default_size becomes null, while
     * default_number is read as a Double.
     */
    fun mapFoodItemsResult(cursor: Cursor): FoodItemsResult {
        val foodItemsHeaders = headerMaps["foodItems"]!!
        return FoodItemsResult(
            jalbevanID = cursor.getString(foodItemsHeaders["jalbevanID"]!!),
            displayName = cursor.getString(foodItemsHeaders["display_name"]!!),
            filenameIcon = cursor.getString(foodItemsHeaders["filename_icon"]!!),
            nutritionID = cursor.getString(foodItemsHeaders["nutritionID"]!!),
            defaultNumber = cursor.getDouble(foodItemsHeaders["default_number"]!!),
            defaultUnit = cursor.getString(foodItemsHeaders["default_unit"]!!).emptyToNull(),
            defaultSize = cursor.getString(foodItemsHeaders["default_size"]!!).emptyToNull()
        )
    }

    /**
     * The id column fills inputJalbevanID and the name column fills inputName.
     */
    fun mapSynonymResult(cursor: Cursor): SynonymResult {
        val synonymsHeaders = headerMaps["synonyms"]!!
        return SynonymResult(
            inputJalbevanID = cursor.getString(synonymsHeaders["id"]!!),
            inputName = cursor.getString(synonymsHeaders["name"]!!)
        )
    }

    /**
     * Only "origins" may be absent from the "data" header map, in which case origins is null and
     * that column is never read. Every other column is forced with !!. product and imagename map
     * an SQL NULL to null. A malformed JSON cell throws JSONException out of this method.
     */
    fun mapFoodItemDataResult(cursor: Cursor): FoodItemDataResult {
        val foodDataHeaders = headerMaps["data"]!!

        return FoodItemDataResult(
            origins = foodDataHeaders["origins"]?.let { mapFoodItemOrigins(cursor.getString(it)) },
            id = cursor.getString(foodDataHeaders["id"]!!),
            name = cursor.getString(foodDataHeaders["name"]!!),
            visualRecognition = cursor.getInt(foodDataHeaders["visual"]!!),
            children = mapJalbevanAlternatives(cursor.getString(foodDataHeaders["children"]!!)),
            parents = mapJalbevanAlternatives(cursor.getString(foodDataHeaders["parents"]!!)),
            nutritionValuesResult = mapNutritionValuesResult(cursor.getString(foodDataHeaders["nutrition"]!!)),
            jalbevanServingUnits = mapServingUnits(cursor.getString(foodDataHeaders["units"]!!)),
            jalbevanServingSizes = mapServingSizes(cursor.getString(foodDataHeaders["servings"]!!)),
            productReference = cursor.getStringOptional(foodDataHeaders["product"]!!),
            recipeConstructResult = mapRecipeConstruct(cursor.getString(foodDataHeaders["recipe"]!!)),
            filename = cursor.getStringOptional(foodDataHeaders["imagename"]!!)
        )
    }

    /**
     * A null cell gives null, but "[]" gives an empty list, unlike mapServingSizes and
     * mapServingUnits. Each element needs id, number and unit, or getString and getDouble throw.
     * For example, [{"id":"A","number":2,"unit":"cup"}] yields one entry with number 2.0.
     */
    private fun mapRecipeConstruct(json: String?): List<RecipeConstructorResult>? {
        if (json == null)
            return null
        val recipeConstructorResults = mutableListOf<RecipeConstructorResult>()
        // Malformed text throws JSONException here, and nothing in this class catches it.
        val recipeConstructorResultsJsonArray = JSONArray(json)
        for (i in 0 until recipeConstructorResultsJsonArray.length()) {
            val recipeConstructorResultsJson = recipeConstructorResultsJsonArray.getJSONObject(i)
            val id = recipeConstructorResultsJson.getString("id")
            val number = recipeConstructorResultsJson.getDouble("number")
            val unit = recipeConstructorResultsJson.getString("unit")
            recipeConstructorResults.add(
                RecipeConstructorResult(
                    jalbevanID = id,
                    number = number,
                    unit = unit
                )
            )
        }
        return recipeConstructorResults
    }

    /**
     * Both a null cell and "[]" give null, so callers see no serving sizes either way. Each
     * element must carry number and unit.
     */
    private fun mapServingSizes(json: String?): List<JalbevanServingSize>? {
        if (json == null)
            return null
        val servingSizes = mutableListOf<JalbevanServingSize>()
        val servingSizesJsonArray = JSONArray(json)
        // This check runs after parsing, so malformed text still throws before an empty array can
        // return null.
        if (servingSizesJsonArray.length() == 0)
            return null
        for (i in 0 until servingSizesJsonArray.length()) {
            val servingSizesJson = servingSizesJsonArray.getJSONObject(i)
            val numberOfUnits = servingSizesJson.getDouble("number")
            val unit = servingSizesJson.getString("unit")
            servingSizes.add(
                JalbevanServingSize(
                    quantity = numberOfUnits,
                    unitName = unit
                )
            )
        }
        return servingSizes
    }

    /**
     * Every weight is wrapped as a Grams mass. For example, {"unit":"slice","weight":28} becomes
     * unitName "slice" with UnitMass(Grams, 28.0). As with serving sizes, "[]" gives null.
     */
    private fun mapServingUnits(json: String?): List<JalbevanServingUnit>? {
        if (json == null)
            return null
        val servingUnits = mutableListOf<JalbevanServingUnit>()
        val servingUnitsJsonArray = JSONArray(json)
        if (servingUnitsJsonArray.length() == 0)
            return null
        for (i in 0 until servingUnitsJsonArray.length()) {
            val servingUnitsJson = servingUnitsJsonArray.getJSONObject(i)
            val unitName = servingUnitsJson.getString("unit")
            val weight = servingUnitsJson.getDouble("weight")
            servingUnits.add(
                JalbevanServingUnit(
                    unitName = unitName,
                    weight = UnitMass(
                        unit = Grams(),
                        value = weight
                    )
                )
            )
        }
        return servingUnits
    }

    /**
     * The JSON must be an object, but every nutrient key is optional. A missing or unconvertible
     * key leaves that field null, while the other nutrients are still filled. Some JSON keys
     * differ from the field names, for example "monounsaturatedFat" fills monoSatFat.
     */
    private fun mapNutritionValuesResult(json: String?): NutritionValuesResult? {
        if (json == null)
            return null
        val nutritionValuesJson = JSONObject(json)
        return NutritionValuesResult(
            referenceWeight = 100,
            cal = nutritionValuesJson.getDoubleOptional("calories"),
            fat = nutritionValuesJson.getDoubleOptional("fat"),
            satFat = nutritionValuesJson.getDoubleOptional("satFat"),
            monoSatFat = nutritionValuesJson.getDoubleOptional("monounsaturatedFat"),
            polySatFat = nutritionValuesJson.getDoubleOptional("polyunsaturatedFat"),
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
            sugars = nutritionValuesJson.getDoubleOptional("sugars"),
            alcohol = nutritionValuesJson.getDoubleOptional("alcohol"),
            sugarTotal = nutritionValuesJson.getDoubleOptional("sugarTotal"),
            sugarAdded = nutritionValuesJson.getDoubleOptional("sugarAdded"),
            vitaminD = nutritionValuesJson.getDoubleOptional("vitaminD"),
            sugarAlcohol = nutritionValuesJson.getDoubleOptional("sugarAlcohol"),
            vitaminB12Added = nutritionValuesJson.getDoubleOptional("vitaminB12Added"),
            vitaminB12 = nutritionValuesJson.getDoubleOptional("vitaminB12"),
            vitaminB6 = nutritionValuesJson.getDoubleOptional("vitaminB6"),
            vitaminE = nutritionValuesJson.getDoubleOptional("vitaminE"),
            vitaminEAdded = nutritionValuesJson.getDoubleOptional("vitaminEAdded"),
            magnesium = nutritionValuesJson.getDoubleOptional("magnesium"),
            phosphorus = nutritionValuesJson.getDoubleOptional("phosphorus"),
            iodine = nutritionValuesJson.getDoubleOptional("iodine")
        )
    }

    /**
     * id is required and throws if absent, while number and unit fall back to null through the
     * JSONObject extensions. An empty array gives an empty list, not null.
     */
    fun mapJalbevanAlternatives(json: String?): List<JalbevanAlternativeResult>? {
        if (json == null)
            return null
        val jalbevanAlternatives = mutableListOf<JalbevanAlternativeResult>()

        val jalbevanAlternativesJsonArray = JSONArray(json)
        for (i in 0 until jalbevanAlternativesJsonArray.length()) {
            val jalbevanAlternativesJson = jalbevanAlternativesJsonArray.getJSONObject(i)
            jalbevanAlternatives.add(
                JalbevanAlternativeResult(
                    jalbevanID = jalbevanAlternativesJson.getString("id"),
                    number = jalbevanAlternativesJson.getDoubleOptional("number"),
                    unit = jalbevanAlternativesJson.getStringOptional("unit")
                )
            )
        }
        return jalbevanAlternatives
    }

    /**
     * Only the first array element is read and any later ones are ignored.
     */
    fun mapFoodItemOrigins(json: String?): FoodItemOrigin? {
        if (json == null)
            return null

        val foodItemOriginJsonArray = JSONArray(json)
        // An empty array throws JSONException here, because index 0 does not exist.
        val foodItemOriginJson = foodItemOriginJsonArray.getJSONObject(0)

        val jalbevanId = foodItemOriginJson.getString("id")
        val source = foodItemOriginJson.getString("source")
        return FoodItemOrigin(
            id = jalbevanId,
            source = source
        )
    }

    /**
     * Uses the "foodData" header map, not the "data" map that mapFoodItemDataResult uses. A null
     * cell returns null without parsing, and otherwise the text goes through
     * mapJalbevanAlternatives.
     */
    fun mapChildren(cursor: Cursor): List<JalbevanAlternativeResult>? {
        val foodDataHeaders = headerMaps["foodData"]!!
        val children = cursor.getString(foodDataHeaders["children"]!!)
        return children?.let { mapJalbevanAlternatives(it) }
    }

    /**
     * A null index, meaning the column name is not in the header map, and an SQL NULL cell both
     * give null instead of a read error.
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
     * Handles a null index and an SQL NULL cell the same way as getDoubleOptional.
     * mapFoodItemDataResult uses it for the product and imagename columns.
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
     * Only the zero-length string becomes null. Whitespace such as " " is returned unchanged.
     */
    private fun String.emptyToNull(): String? {
        if (this.isEmpty())
            return null
        return this
    }
}

/**
 * Each array element is written back to JSON text and rebuilt by factory. Any JSONException
 * discards the items built so far and returns null. That covers a missing key, a non-array value,
 * a non-object element, or an exception thrown by factory.
 */
internal inline fun <reified T : JSONObject> JSONObject.getListOptional(key: String, factory: (jsonString: String) -> T): List<T>? {
    return try {
        val result = mutableListOf<T>()
        val array = getJSONArray(key)
        val len = array.length()
        for (i in 0 until len) {
            result += factory(array.getJSONObject(i).toString())
        }
        // This return exits getListOptional itself, because the function is inline and the return
        // sits inside its own body.
        return result
    } catch (e: JSONException) {
        null
    }
}

/**
 * A missing key gives null and factory is never called. Exceptions thrown by factory are not
 * caught here and reach the caller.
 */
internal inline fun <reified T : JSONObject> JSONObject.getObjectOptional(key: String, factory: (jsonString: String) -> T): T? {
    val data = this.getStringOptional(key)
    return data?.let { factory(it) }
}

/**
 * Only JSONException is caught, so a missing key yields null.
 */
internal fun JSONObject.getStringOptional(name: String): String? {
    return try {
        getString(name)
    } catch (e: JSONException) {
        null
    }
}

/**
 * A missing key, or a value that JSONObject.getDouble cannot convert, yields null. This is what
 * keeps the nutrition and alternative fields nullable.
 */
internal fun JSONObject.getDoubleOptional(name: String): Double? {
    return try {
        getDouble(name)
    } catch (e: JSONException) {
        null
    }
}

/**
 * A missing key, or a value that is not an array, yields null instead of throwing.
 */
internal fun JSONObject.getJSONArrayOptional(name: String): JSONArray? {
    return try {
        getJSONArray(name)
    } catch (e: JSONException) {
        null
    }
}
