/*
 * Chooses whether a name search returns foods only, or foods plus their recipes.
 */
package co.telrimex.jalbevan_flutter.helpers

enum class SearchMode {
    Food,
    FoodAndRecipe
}
