/*
 * Parses the decrypted license object at construction and builds modules and configurationsFile as
 * their own types. Any missing field throws JSONException, and toString returns the original JSON
 * text.
 */
package ai.jalbevan.passiosdk.core.authentication

import org.json.JSONObject

class LicenseConfiguration(private val json: String) : JSONObject(json) {
    val modules: Modules = Modules(getJSONObject("modules").toString())
    val approved: Boolean = getBoolean("approved")
    val configurationsFile: ConfigurationsFile =
        ConfigurationsFile(getJSONObject("configurationsFile").toString())
    val developer: String = getString("developer")
    val until: String = getString("until")

    override fun toString(): String {
        return json
    }
}
