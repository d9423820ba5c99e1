/*
 * Parses one nutrient entry, pairing a nullable amount with a lazily parsed UPCInternalNutrient
 * read from the "nutrient" key.
 */
package ai.jalbevan.passiosdk.passiofood.upc

import ai.jalbevan.passiosdk.passiofood.data.getDoubleOptional
import ai.jalbevan.passiosdk.passiofood.data.getObjectOptional

import org.json.JSONObject

class UPCNutrient(json: String) : JSONObject(json) {

    val amount: Double? by lazy { this.getDoubleOptional("amount") }
    val nutrient: UPCInternalNutrient? by lazy { this.getObjectOptional("nutrient") { UPCInternalNutrient(it) } }

}
