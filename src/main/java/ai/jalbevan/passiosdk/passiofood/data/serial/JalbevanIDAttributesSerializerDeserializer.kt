/*
 * Converts JalbevanIDAttributes to and from a JSON object. It keeps the name fields, the entity
 * type, three lists of alternatives and an optional food item and recipe. A private Gson handles
 * the nested values. It registers the food item adapter and FoodRecipeSerializerDeserializer, so a
 * nested recipe and its items are written and read in the same form as elsewhere. The entity type
 * is stored as JSON text inside a string property, so deserialize must strip the outer quote
 * characters before passing the value to JalbevanIDEntityType.fromString.
 */
package ai.jalbevan.passiosdk.passiofood.data.serial

import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanAlternative
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanFoodItemData
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanFoodRecipe
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanIDAttributes
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanIDEntityType
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

internal class JalbevanIDAttributesSerializerDeserializer: JsonSerializer<JalbevanIDAttributes>, JsonDeserializer<JalbevanIDAttributes> {

    /**
     * Registering both adapters here means a nested recipe is handled by
     * FoodRecipeSerializerDeserializer, which in turn uses its own Gson for its food items.
     */
    private val gson = GsonBuilder()
        .registerTypeAdapter(JalbevanFoodItemData::class.java, FoodItemDataSerializerDeserializer())
        .registerTypeAdapter(JalbevanFoodRecipe::class.java, FoodRecipeSerializerDeserializer())
        .create()

    override fun serialize(
        src: JalbevanIDAttributes,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        val jsonObject = JsonObject()

        jsonObject.addProperty("jalbevanID", src.jalbevanID)
        jsonObject.addProperty("name", src.name)
        jsonObject.addProperty("imageName", src.imageName)
        // gson.toJson returns JSON text, not a tree, so if the entity type is written as a JSON
        // string the stored property keeps its quotes; for example, a value written as "x" is
        // stored as the three characters quote, x, quote.
        jsonObject.addProperty("entityType", gson.toJson(src.entityType))

        // Serialize List<JalbevanAlternative>
        val alternativesType = object : TypeToken<List<JalbevanAlternative>>() {}.type
        // Parents, children and siblings share one list type, so a single TypeToken serves all
        // three.
        jsonObject.add("parents", gson.toJsonTree(src.parents, alternativesType))
        jsonObject.add("children", gson.toJsonTree(src.children, alternativesType))
        jsonObject.add("siblings", gson.toJsonTree(src.siblings, alternativesType))

        // Serialize JalbevanFoodItemData (if available)
        val foodItemDataType = object : TypeToken<JalbevanFoodItemData>() {}.type
        // When the value is null, toJsonTree gives JsonNull, so the key is still written, with a
        // JSON null.
        jsonObject.add("foodItemData", gson.toJsonTree(src.jalbevanFoodItemData, foodItemDataType))

        // Serialize JalbevanFoodRecipe (if available)
        val foodRecipeType = object : TypeToken<JalbevanFoodRecipe>() {}.type
        jsonObject.add("foodRecipe", gson.toJsonTree(src.jalbevanFoodRecipe, foodRecipeType))

        return jsonObject
    }


    /**
     * The context is not used; nested values are read with the private gson.
     */
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): JalbevanIDAttributes {
        val jsonObject: JsonObject = json as JsonObject

        val entityTypeString = jsonObject.get("entityType").asString
        val jalbevanID = jsonObject.get("jalbevanID").asString
        val name = jsonObject.get("name").asString
        val imageName = jsonObject.get("imageName").asString
        // The entity type was stored as a JSON string literal, so strip the surrounding quotes
        val entityType = JalbevanIDEntityType.fromString(entityTypeString.substring(1, entityTypeString.length - 1))

        // Deserialize List<JalbevanAlternative>
        val parentsType = object : TypeToken<List<JalbevanAlternative>>() {}.type
        // A missing "parents" key passes null to fromJson, which returns null instead of throwing.
        val parents = gson.fromJson<List<JalbevanAlternative>>(jsonObject.get("parents"), parentsType)

        val childrenType = object : TypeToken<List<JalbevanAlternative>>() {}.type
        val children = gson.fromJson<List<JalbevanAlternative>>(jsonObject.get("children"), childrenType)

        val siblingsType = object : TypeToken<List<JalbevanAlternative>>() {}.type
        val siblings = gson.fromJson<List<JalbevanAlternative>>(jsonObject.get("siblings"), siblingsType)

        // Deserialize JalbevanFoodItemData (if available)
        val foodItemDataType = object : TypeToken<JalbevanFoodItemData>() {}.type
        // A JSON null or a missing key yields null here, which is why both nested values are
        // nullable.
        val jalbevanFoodItemData: JalbevanFoodItemData? = gson.fromJson(jsonObject.get("foodItemData"), foodItemDataType)

        // Deserialize JalbevanFoodRecipe (if available)
        val foodRecipeType = object : TypeToken<JalbevanFoodRecipe>() {}.type
        // Reading a recipe goes through FoodRecipeSerializerDeserializer, which rebuilds it with
        // its placeholders and then sets its fields.
        val jalbevanFoodRecipe: JalbevanFoodRecipe? = gson.fromJson(jsonObject.get("foodRecipe"), foodRecipeType)

        // The decoded values go straight into the constructor; nothing is set afterwards, unlike
        // the recipe reader.
        return JalbevanIDAttributes(
            jalbevanID = jalbevanID,
            name = name,
            imageName = imageName,
            entityType = entityType,
            parents = parents,
            children = children,
            siblings = siblings,
            jalbevanFoodItemData = jalbevanFoodItemData,
            jalbevanFoodRecipe = jalbevanFoodRecipe
        )
    }
}
