/*
 * Parses branded-product JSON on construction and reads each field lazily on its first access.
 */
package ai.jalbevan.passiosdk.passiofood.upc

import ai.jalbevan.passiosdk.passiofood.data.getStringOptional

import org.json.JSONObject

class UPCBranded(json: String) : JSONObject(json) {

    val owner: String? by lazy { this.getStringOptional("owner") }
    /**
     * Only upc is non-nullable, and getString throws JSONException on first access if the key is
     * absent.
     */
    val upc: String by lazy { this.getString("upc") }
    val ingredients: String? by lazy { this.getStringOptional("ingredients") }
    val country: String? by lazy { this.getStringOptional("country") }
}
