/*
 * Wraps a JSON object, reading the required strings key1, key2 and url at construction.
 */
package ai.jalbevan.passiosdk.core.authentication

import org.json.JSONObject

class ConfigurationsFile(json: String) : JSONObject(json) {
    val key1: String = getString("key1")
    val key2: String = getString("key2")
    val url: String = getString("url")

}
