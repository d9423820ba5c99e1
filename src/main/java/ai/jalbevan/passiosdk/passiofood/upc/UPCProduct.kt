/*
 * Wraps the product JSON in JSONObject subclasses whose properties parse on first read and are
 * then cached. Nested objects are rebuilt from their own JSON text, and optional fields come back
 * as nullable values.
 */
package ai.jalbevan.passiosdk.passiofood.upc

import ai.jalbevan.passiosdk.passiofood.data.getDoubleOptional
import ai.jalbevan.passiosdk.passiofood.data.getJSONArrayOptional
import ai.jalbevan.passiosdk.passiofood.data.getListOptional
import ai.jalbevan.passiosdk.passiofood.data.getObjectOptional
import ai.jalbevan.passiosdk.passiofood.data.getStringOptional
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanFoodItemData
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanIDEntityType

import org.json.JSONObject

/**
 * A product of the UPC product server: its brand data (with the UPC), name, portions and
 * nutrients.
 */
class UPCProduct(json: String) : JSONObject(json) {

    /**
     * getString throws on the first read of name when the key is absent, not at construction.
     */
    val name: String by lazy { this.getString("name") }
    val branded: UPCBranded by lazy { UPCBranded(this.getJSONObject("branded").toString()) }
    val portions: List<UPCPortion>? by lazy { this.getListOptional("portions") { UPCPortion(it) } }
    val nutrients: List<UPCNutrient>? by lazy { this.getListOptional("nutrients") { UPCNutrient(it) } }
}

class UPCPortion(json: String) : JSONObject(json) {

    val name: String? by lazy { this.getStringOptional("name") }
    val quantity: Double? by lazy { this.getDoubleOptional("quantity") }
    val suggestedQuantity: List<Double>? by lazy {
        // Each element goes through getDouble, so [0.5, 1] reads as [0.5, 1.0] and a non-numeric
        // element throws.
        this.getJSONArrayOptional("suggestedQuantity")?.let { array -> List(array.length()) { array.getDouble(it) } }
    }
    val weight: UPCWeight? by lazy { this.getObjectOptional("weight") { UPCWeight(it) } }
}

class UPCWeight(json: String) : JSONObject(json) {

    val unit: String? by lazy { this.getStringOptional("unit") }
    val value: Double? by lazy { this.getDoubleOptional("value") }
}

class UPCOrigin(json: String) : JSONObject(json)

/**
 * Hands the product itself, with the entity type, to JalbevanFoodItemData.
 */
fun UPCProduct.toJalbevanFoodItemData(entityType: JalbevanIDEntityType) = JalbevanFoodItemData(this, entityType)
