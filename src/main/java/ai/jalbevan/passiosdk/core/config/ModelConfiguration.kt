/*
 * Wraps a JSON array of model file names, looking entries up and replacing them by the part before
 * the first dot.
 */
package ai.jalbevan.passiosdk.core.config

import org.json.JSONArray

class ModelConfiguration(json: String): JSONArray(json) {

    fun getModelByType(typeJalbevan: SDKFileType): String? {
        for (i in 0 until this.length()) {
            val fileName = this.getString(i)
            // With entries "A.v1" and "B.v2", a type named B returns "B.v2"; the first match wins.
            if (fileName.split(".")[0] == typeJalbevan.name)
                return fileName
        }
        return null
    }

    fun updateFile(fileName: String) {
        for (i in 0 until this.length()) {
            if (this.getString(i).split(".")[0] == fileName.split(".")[0]) {
                put(i, fileName)
                return
            }
        }
        // No entry shares the prefix, so the name is appended.
        put(fileName)
    }

    @Deprecated(replaceWith = ReplaceWith(expression = "null"), message = "")
    fun getModelByName(name: String): String? {
        return null
    }

    companion object {
        val EMPTY_CONFIG
            get() = ModelConfiguration(JSONArray().toString())
    }

}
