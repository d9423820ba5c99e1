/*
 * Supplies English keywords, all lowercase, that mark each field on a nutrition facts label.
 */
package ai.jalbevan.passiosdk.passiofood.nutritionfacts

class EnglishNutritionFactsDict : NutritionFactsDict() {

    override fun getTitle(): List<String> {
        return listOf("nutrition facts")
    }

    /**
     * "per" is included so that labels stating amounts per portion still match.
     */
    override fun getServingSize(): List<String> {
        return listOf("serving size", "size", "per")
    }

    override fun getCalories(): List<String> {
        return listOf("calories")
    }

    override fun getFat(): List<String> {
        return listOf("total fat", "fat")
    }

    override fun getCarbs(): List<String> {
        return listOf("carbs", "total carbs", "carbohydrates", "total carbohydrates")
    }

    override fun getProtein(): List<String> {
        return listOf("protein", "total protein")
    }
}
