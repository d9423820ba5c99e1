/*
 * Maps every entity type to one of five default icon file names, with barcode, recipe, ocrcode and
 * nutrition facts each getting their own icon and the remaining types sharing the food-item icon.
 */
package ai.jalbevan.passiosdk.passiofood.data.model

enum class IconDefaults(val iconName: String) {
    jalbevanRecipeIcon("_recipeIcon.png"),
    jalbevanFoodItemIcon("_foodItemIcon.png"),
    jalbevanBarcodeIcon("_barcodeIcon.png"),
    jalbevanBrandedIcon("_brandedIcon.png"),
    jalbevanNutritionIcon("_nutritionIcon.png");

    companion object {
        /**
         * No else branch: a new entity type must be listed here for the when to stay exhaustive.
         */
        fun entityTypeToIcon(entityType: JalbevanIDEntityType): IconDefaults {
            return when (entityType) {
                JalbevanIDEntityType.barcode -> jalbevanBarcodeIcon
                JalbevanIDEntityType.recipe -> jalbevanRecipeIcon
                JalbevanIDEntityType.ocrcode -> jalbevanBrandedIcon
                JalbevanIDEntityType.nutritionFacts -> jalbevanNutritionIcon
                JalbevanIDEntityType.group, JalbevanIDEntityType.item, JalbevanIDEntityType.favorite, JalbevanIDEntityType.logo -> jalbevanFoodItemIcon
            }
        }
    }
}
