/*
 * Each method returns the keyword alternatives for one nutrition label field in one language.
 */
package ai.jalbevan.passiosdk.passiofood.nutritionfacts

abstract class NutritionFactsDict {

    abstract fun getTitle(): List<String>

    abstract fun getServingSize(): List<String>

    abstract fun getCalories(): List<String>

    abstract fun getFat(): List<String>

    abstract fun getCarbs(): List<String>

    abstract fun getProtein(): List<String>
}
