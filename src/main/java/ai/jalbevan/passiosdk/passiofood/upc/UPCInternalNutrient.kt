/*
 * Parses a nutrient definition from JSON text and exposes its fields as nullable values, each read
 * lazily on first access.
 */
package ai.jalbevan.passiosdk.passiofood.upc

import ai.jalbevan.passiosdk.passiofood.data.getDoubleOptional
import ai.jalbevan.passiosdk.passiofood.data.getListOptional
import ai.jalbevan.passiosdk.passiofood.data.getStringOptional

import org.json.JSONObject

class UPCInternalNutrient(json: String) : JSONObject(json) {

    val id: Double? by lazy { this.getDoubleOptional("id") }
    val name: String? by lazy { this.getStringOptional("name") }
    val unit: String? by lazy { this.getStringOptional("unit") }
    val shortName: String? by lazy { this.getStringOptional("shortName") }
    /**
     * Each origin element is wrapped in its own UPCOrigin when the list is first read.
     */
    val origin: List<UPCOrigin>? by lazy { this.getListOptional("origin") { UPCOrigin(it) } }

}
