/*
 * Converts JalbevanFoodItemData to and from one flat JSON object for Gson. serialize writes the
 * identity fields, the selection, the nutrients, the serving lists, the entity type and three
 * alternative lists. deserialize reads the same keys back: it builds the object from its three
 * identity fields, then assigns the rest. Nested values such as UnitMass, the serving lists and
 * the alternatives go through a private plain Gson instance rather than the passed context, so
 * they use Gson's default reflective mapping. Both methods share the key names and the quoted
 * entityType encoding, so a change to one needs the matching change in the other.
 */
package ai.jalbevan.passiosdk.passiofood.data.serial

import ai.jalbevan.passiosdk.passiofood.data.measurement.UnitMass
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanAlternative
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanFoodItemData
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanIDEntityType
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

/**
 * Gson adapter for JalbevanFoodItemData. Several JSON keys differ from the property names (fibers as
 * "fiber", monounsaturatedFat as "monoSatFat", polyunsaturatedFat as "polySatFat"), so serialize
 * and deserialize must be changed together.
 */
internal class FoodItemDataSerializerDeserializer: JsonSerializer<JalbevanFoodItemData>, JsonDeserializer<JalbevanFoodItemData> {

    /**
     * Plain Gson with no adapters registered, so nested types are mapped reflectively and this
     * adapter is not applied to them again.
     */
    private val gson = GsonBuilder().create()

    override fun serialize(
        src: JalbevanFoodItemData,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        // addProperty stores a null value as JsonNull, so nutrients that are null still appear as
        // keys in the output.
        val jsonObject = JsonObject()
        jsonObject.addProperty("jalbevanID", src.jalbevanID)
        jsonObject.addProperty("name", src.name)
        jsonObject.addProperty("imageName", src.imageName)
        jsonObject.addProperty("selectedUnit", src.selectedUnit)
        jsonObject.addProperty("selectedQuantity", src.selectedQuantity)

        // Serialize referenceWeight
        val referenceWeightType = object : TypeToken<UnitMass>() {}.type
        // The explicit TypeToken keeps the declared type for Gson, and a null value becomes
        // JsonNull.
        jsonObject.add("referenceWeight", gson.toJsonTree(src.referenceWeight, referenceWeightType))

        // Serialize nutrient values
        jsonObject.addProperty("fat", src.fat)
        jsonObject.addProperty("proteins", src.proteins)
        jsonObject.addProperty("carbs", src.carbs)
        jsonObject.addProperty("calories", src.calories)
        jsonObject.addProperty("fiber", src.fibers)
        jsonObject.addProperty("transFat", src.transFat)
        jsonObject.addProperty("cholesterol", src.cholesterol)
        jsonObject.addProperty("sodium", src.sodium)
        jsonObject.addProperty("sugars", src.sugars)
        jsonObject.addProperty("alcohol", src.alcohol)
        jsonObject.addProperty("iron", src.iron)
        jsonObject.addProperty("vitaminC", src.vitaminC)
        jsonObject.addProperty("vitaminA", src.vitaminA)
        jsonObject.addProperty("calcium", src.calcium)
        jsonObject.addProperty("potassium", src.potassium)
        jsonObject.addProperty("satFat", src.satFat)
        jsonObject.addProperty("monoSatFat", src.monounsaturatedFat)
        jsonObject.addProperty("polySatFat", src.polyunsaturatedFat)
        
        // The generic List types need a TypeToken because erasure hides the element type from
        // Gson.
        val servingSizesType = object : TypeToken<List<JalbevanServingSize>>() {}.type
        jsonObject.add("servingSizes", gson.toJsonTree(src.servingSizes, servingSizesType))

        val servingUnitsType = object : TypeToken<List<JalbevanServingUnit>>() {}.type
        jsonObject.add("servingUnits", gson.toJsonTree(src.servingUnits, servingUnitsType))

        // Stored as a JSON-encoded string (quoted); deserialize strips the quotes
        jsonObject.addProperty("entityType", gson.toJson(src.entityType))

        val alternativesType = object : TypeToken<List<JalbevanAlternative>>() {}.type
        jsonObject.add("children", gson.toJsonTree(src.children, alternativesType))
        // All three alternative lists share one list type and are written under their property
        // names.
        jsonObject.add("siblings", gson.toJsonTree(src.siblings, alternativesType))
        jsonObject.add("parents", gson.toJsonTree(src.parents, alternativesType))

        return jsonObject
    }

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): JalbevanFoodItemData {
        // The input must be a JSON object; any other element makes this cast throw.
        val jsonObject = json as JsonObject

        // These three keys are required: an absent key gives null, and asString then throws before
        // any object is built.
        val jalbevanID = jsonObject["jalbevanID"].asString
        val name = jsonObject["name"].asString
        val imageName = jsonObject["imageName"].asString

        // Only the three identity values go to the constructor, and every other field is assigned
        // afterwards, so those properties must stay mutable.
        val foodInfo = JalbevanFoodItemData(
            jalbevanID = jalbevanID,
            name = name,
            imageName = imageName
        )

        // selectedUnit and selectedQuantity are read without a null check, so both keys must be
        // present.
        foodInfo.selectedUnit = jsonObject["selectedUnit"].asString
        foodInfo.selectedQuantity = jsonObject["selectedQuantity"].asDouble

        // Deserialize referenceWeight
        val referenceWeightType = object : TypeToken<UnitMass>() {}.type
        foodInfo.referenceWeight = gson.fromJson(jsonObject["referenceWeight"], referenceWeightType)

        // The safe call covers a missing key, which leaves that nutrient null.
        foodInfo.fat = jsonObject["fat"]?.asDouble
        foodInfo.proteins = jsonObject["proteins"]?.asDouble
        foodInfo.carbs = jsonObject["carbs"]?.asDouble
        foodInfo.calories = jsonObject["calories"]?.asDouble
        foodInfo.fibers = jsonObject["fiber"]?.asDouble
        foodInfo.transFat = jsonObject["transFat"]?.asDouble
        foodInfo.cholesterol = jsonObject["cholesterol"]?.asDouble
        foodInfo.sodium = jsonObject["sodium"]?.asDouble
        foodInfo.sugars = jsonObject["sugars"]?.asDouble
        foodInfo.alcohol = jsonObject["alcohol"]?.asDouble
        foodInfo.iron = jsonObject["iron"]?.asDouble
        foodInfo.vitaminC = jsonObject["vitaminC"]?.asDouble
        foodInfo.vitaminA = jsonObject["vitaminA"]?.asDouble
        foodInfo.calcium = jsonObject["calcium"]?.asDouble
        foodInfo.potassium = jsonObject["potassium"]?.asDouble
        foodInfo.satFat = jsonObject["satFat"]?.asDouble
        foodInfo.monounsaturatedFat = jsonObject["monoSatFat"]?.asDouble
        foodInfo.polyunsaturatedFat = jsonObject["polySatFat"]?.asDouble

        val servingSizesType = object : TypeToken<List<JalbevanServingSize>>() {}.type
        // fromJson returns null for a missing key, so these lists can come back null.
        foodInfo.servingSizes = gson.fromJson(jsonObject["servingSizes"], servingSizesType)

        val servingUnitsType = object : TypeToken<List<JalbevanServingUnit>>() {}.type
        foodInfo.servingUnits = gson.fromJson(jsonObject["servingUnits"], servingUnitsType)

        // Strips the first and last character of the stored string, undoing the quotes that
        // serialize added: a 5-character value "\"abc\"" becomes abc. The string needs at least
        // two characters, or substring throws.
        val entityTypeString = jsonObject["entityType"].asString.substring(1, jsonObject["entityType"].asString.length-1)
        // fromString turns the unquoted text back into the entity type value.
        foodInfo.entityType = JalbevanIDEntityType.fromString(entityTypeString)

        val alternativesType = object : TypeToken<List<JalbevanAlternative>>() {}.type
        foodInfo.children = gson.fromJson(jsonObject["children"], alternativesType)
        foodInfo.siblings = gson.fromJson(jsonObject["siblings"], alternativesType)
        foodInfo.parents = gson.fromJson(jsonObject["parents"], alternativesType)

        return foodInfo
    }
}
