/*
 * Lists the kinds of nutrition entity, each paired with a string value, and parses such a string
 * back into its constant; every value string is spelled exactly like its constant's name.
 */
package ai.jalbevan.passiosdk.passiofood.data.model

/**
 * This enum describes nutrition entity type.
 */
enum class JalbevanIDEntityType(val value: String) {

    /**
     * Food group.
     */
    group("group"),

    /**
     * Food item
     */
    item("item"),

    /**
     * Food recipe
     */
    recipe("recipe"),

    /**
     * Food with barcode
     */
    barcode("barcode"),

    /**
     * Food with OCR code
     */
    ocrcode("ocrcode"),

    /**
     * Food marked as favorite
     */
    favorite("favorite"),

    nutritionFacts("nutritionFacts"),

    logo("logo");

    companion object {

        /**
         * Checks the input against each constant's value. Matching is exact and case-sensitive, so
         * "nutritionFacts" returns nutritionFacts but "Item" throws RuntimeException. Callers
         * reading outside data must catch that exception, since null is never returned.
         */
        fun fromString(entityTypeString: String): JalbevanIDEntityType = when (entityTypeString) {
            item.value -> JalbevanIDEntityType.item
            recipe.value -> JalbevanIDEntityType.recipe
            nutritionFacts.value -> JalbevanIDEntityType.nutritionFacts
            barcode.value -> JalbevanIDEntityType.barcode
            ocrcode.value -> JalbevanIDEntityType.ocrcode
            favorite.value -> JalbevanIDEntityType.favorite
            logo.value -> JalbevanIDEntityType.logo
            group.value -> JalbevanIDEntityType.group
            else -> throw RuntimeException("No known entity type: $entityTypeString")
        }
    }
}
