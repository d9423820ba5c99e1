/*
 * Converts a JalbevanFoodRecipe to and from one flat JSON object, using the same keys in both
 * directions so a written recipe can be read back. The name, icon, selected unit and selected
 * quantity are written directly as properties. The three lists go through a private Gson that
 * sends each JalbevanFoodItemData to FoodItemDataSerializerDeserializer. Reading builds the recipe
 * with empty placeholder values and then sets the decoded unit, quantity and lists through its
 * properties.
 */
package ai.jalbevan.passiosdk.passiofood.data.serial

import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanFoodItemData
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanFoodRecipe
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanServingSize
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanServingUnit
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

internal class FoodRecipeSerializerDeserializer: JsonSerializer<JalbevanFoodRecipe>, JsonDeserializer<JalbevanFoodRecipe>  {
    /**
     * This own Gson instance is used instead of the passed context, so nested JalbevanFoodItemData
     * always goes through FoodItemDataSerializerDeserializer, even when the context is null.
     */
    private val gson = GsonBuilder()
        .registerTypeAdapter(JalbevanFoodItemData::class.java, FoodItemDataSerializerDeserializer())
        .create()

    /**
     * The passed context is not used; every nested list is written with the private gson instead,
     * so the output does not depend on how the caller's Gson is set up.
     */
    override fun serialize(src: JalbevanFoodRecipe, typeOfSrc: Type, context: JsonSerializationContext?): JsonElement {
        val jsonObject = JsonObject()

        jsonObject.addProperty("jalbevanID", src.jalbevanID)
        jsonObject.addProperty("name", src.name)
        jsonObject.addProperty("filenameIcon", src.filenameIcon)

        // Serialize List<JalbevanServingSize>
        val servingSizesType = object : TypeToken<List<JalbevanServingSize>>() {}.type
        jsonObject.add("servingSizes", gson.toJsonTree(src.servingSizes, servingSizesType))

        // Serialize List<JalbevanServingUnit>
        val servingUnitsType = object : TypeToken<List<JalbevanServingUnit>>() {}.type
        jsonObject.add("servingUnits", gson.toJsonTree(src.servingUnits, servingUnitsType))

        jsonObject.addProperty("selectedUnit", src.selectedUnit)
        jsonObject.addProperty("selectedQuantity", src.selectedQuantity)

        // Serialize List<JalbevanFoodItemData>
        val foodItemsType = object : TypeToken<List<JalbevanFoodItemData>>() {}.type
        jsonObject.add("foodItems", gson.toJsonTree(src.foodItems, foodItemsType))

        return jsonObject
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext?): JalbevanFoodRecipe {
        // Input that is not a JSON object throws ClassCastException here, and a missing scalar key
        // throws when its value is read below.
        val jsonObject = json as JsonObject

        val jalbevanID = jsonObject.get("jalbevanID").asString
        val name = jsonObject.get("name").asString
        val filenameIcon = jsonObject.get("filenameIcon").asString
        val selectedUnit = jsonObject.get("selectedUnit").asString
        val selectedQuantity = jsonObject.get("selectedQuantity").asDouble

        // Deserialize List<JalbevanServingSize>
        val servingSizesType = object : TypeToken<List<JalbevanServingSize>>() {}.type
        // The same TypeTokens as in serialize are used, so each list is read back with the element
        // type it was written with.
        val servingSizes: List<JalbevanServingSize> = gson.fromJson(jsonObject.get("servingSizes"), servingSizesType)

        // Deserialize List<JalbevanServingUnit>
        val servingUnitsType = object : TypeToken<List<JalbevanServingUnit>>() {}.type
        val servingUnits: List<JalbevanServingUnit> = gson.fromJson(jsonObject.get("servingUnits"), servingUnitsType)

        val foodItemsType = object : TypeToken<List<JalbevanFoodItemData>>() {}.type
        val foodItems: List<JalbevanFoodItemData> = gson.fromJson(jsonObject.get("foodItems"), foodItemsType)

        // The constructor gets only empty lists, an empty unit and a zero quantity; the decoded
        // values replace them in apply.
        return JalbevanFoodRecipe(
            jalbevanID = jalbevanID,
            name = name,
            filenameIcon = filenameIcon,
            _Jalbevan_servingSizes = emptyList(),
            _Jalbevan_servingUnits = emptyList(),
            foodItems = mutableListOf(),
            preselectedUnit = "",
            preselectedQuantity = 0.0
        ).apply {
            this.selectedUnit = selectedUnit
            this.selectedQuantity = selectedQuantity
            this.servingSizes = servingSizes
            this.servingUnits = servingUnits
            // A new mutable copy is stored, so later changes to the recipe's food items do not
            // touch the list Gson returned.
            this.foodItems = foodItems.toMutableList()
        }
    }
}
