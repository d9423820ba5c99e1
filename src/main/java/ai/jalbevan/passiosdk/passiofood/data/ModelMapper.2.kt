package ai.jalbevan.passiosdk.passiofood.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Returns null for the whole list, never a partial one, when the key is missing, the value is not
 * an array, an element is not an object, or factory throws JSONException.
 */
internal inline fun <reified T : JSONObject> JSONObject.getListOptional(key: String, factory: (jsonString: String) -> T): List<T>? {
    return try {
        val result = mutableListOf<T>()
        val array = getJSONArray(key)
        val len = array.length()
        for (i in 0 until len) {
            // Each element is turned back into JSON text so factory can build its own instance
            // from it.
            result += factory(array.getJSONObject(i).toString())
        }
        return result
    } catch (e: JSONException) {
        null
    }
}

internal inline fun <reified T : JSONObject> JSONObject.getObjectOptional(key: String, factory: (jsonString: String) -> T): T? {
    // Factory runs outside any try, so its exceptions propagate. Only a missing or unreadable key
    // gives null.
    val data = this.getStringOptional(key)
    return data?.let { factory(it) }
}

internal fun JSONObject.getStringOptional(name: String): String? {
    return try {
        getString(name)
    } catch (e: JSONException) {
        null
    }
}

/**
 * A missing key or a value that cannot be read as a number gives null.
 */
internal fun JSONObject.getDoubleOptional(name: String): Double? {
    return try {
        getDouble(name)
    } catch (e: JSONException) {
        null
    }
}

internal fun JSONObject.getJSONArrayOptional(name: String): JSONArray? {
    return try {
        getJSONArray(name)
    } catch (e: JSONException) {
        null
    }
}
