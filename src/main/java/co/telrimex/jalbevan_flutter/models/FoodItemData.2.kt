package co.telrimex.jalbevan_flutter.models

import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanServingUnit

/**
 * Produces a map with exactly two keys: unitName and weight.
 */
internal fun JalbevanServingUnit.toJson(): Map<String, Any> {
    val json = mutableMapOf<String, Any>()
    json["unitName"] = unitName

    // weight is always reported in grams
    val grams = weight.gramsValue()

    json["weight"] = grams

    return json
}
