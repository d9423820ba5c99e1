/*
 * Describes one diet attribute by ID, name, description and the name of a default column.
 */
package ai.jalbevan.passiosdk.passiofood.data.model.internal

data class DietAttribute (
    val attributeID: String,
    val name: String,
    val description: String,
    val defaultColumn: String
){
    companion object {
        /**
         * Shared instance with ID "GENERAL" describing no diet preference.
         */
        val UNRESTRICTED_DIET = DietAttribute("GENERAL", "none", "no preference", "default_alternative")
    }
}
