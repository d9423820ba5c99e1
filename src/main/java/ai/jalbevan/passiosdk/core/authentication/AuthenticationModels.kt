/*
 * Reads a boolean from JSON, or returns null when the key is absent.
 */
package ai.jalbevan.passiosdk.core.authentication

import org.json.JSONObject

private fun JSONObject.getOptionalBoolean(name: String) = when (has(name)) {
    true -> getBoolean(name)
    else -> null
}
