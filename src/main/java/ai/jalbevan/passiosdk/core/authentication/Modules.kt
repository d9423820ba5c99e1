/*
 * Reads the license's per-feature flags as required booleans at construction, so a missing flag
 * throws JSONException rather than defaulting to false.
 */
package ai.jalbevan.passiosdk.core.authentication

import org.json.JSONObject

class Modules(json: String) : JSONObject(json) {

    val volume: Boolean = getBoolean("volume")
    val nutrition: Boolean = getBoolean("nutrition")
    val vision: Boolean = getBoolean("vision")
    val voice: Boolean = getBoolean("voice")
    val logo: Boolean = getBoolean("logo")
    val ocr: Boolean = getBoolean("ocr")
    val barcode: Boolean = getBoolean("barcode")
}
