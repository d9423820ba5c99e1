/*
 * Answers food searches by name or barcode from the SDK's database and hands every outcome,
 * failures included, to one SafeResult as a JSON-style value. A name search loads all food names,
 * keeps those containing any word of the query (case ignored), sorts them with
 * SearchFoodNameComparator, then resolves each name to an ID and attributes until the limit fills.
 * The look-ups and sorting run on the Default dispatcher, and the result is delivered back on
 * Main. A barcode search hands the work to the SDK's callback and answers with one item or null.
 */
package co.telrimex.jalbevan_flutter.helpers

import ai.jalbevan.passiosdk.passiofood.JalbevanSDK
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanFoodItemData
import co.telrimex.jalbevan_flutter.l
import co.telrimex.jalbevan_flutter.models.FoodItemData
import co.telrimex.jalbevan_flutter.models.JalbevanErrorCodes
import co.telrimex.jalbevan_flutter.models.JalbevanFailure
import co.telrimex.jalbevan_flutter.models.RecipeItemData
import co.telrimex.jalbevan_flutter.models.SafeResult
import co.telrimex.jalbevan_flutter.utils.SearchFoodNameComparator
import co.telrimex.jalbevan_flutter.utils.splitWordsWithoutSpecialChars
import java.util.Calendar
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Failures are sent through success as JalbevanFailure JSON, so the caller tells them apart by the
 * shape of the value, not by the channel.
 */
class JalbevanDataFetchHelper(private val safeResult: SafeResult) {

    companion object {
        /**
         * Used whenever a caller passes a null limit.
         */
        const val DEFAULT_LIMIT_FOR_SEARCH_FOOD_RESULT = 100
        /**
         * Shared by all instances; loaded again on each search, so a new database is searched.
         */
        private var allFoodNames: List<String>? = null
    }

    fun fetchFoodDataByFoodName(searchText: String, limit: Int?) {
        fetchDataByName(SearchMode.Food, searchText, limit ?: DEFAULT_LIMIT_FOR_SEARCH_FOOD_RESULT)
    }

    fun fetchFoodAndRecipeByName(searchText: String, limit: Int?) {
        fetchDataByName(SearchMode.FoodAndRecipe, searchText, limit ?: DEFAULT_LIMIT_FOR_SEARCH_FOOD_RESULT)
    }

    /**
     * The limit counts JSON entries, not matched names, so in FoodAndRecipe mode a food with a
     * recipe uses two of them.
     */
    private fun fetchDataByName(searchMode: SearchMode, searchText: String, limit: Int) {
        // Empty or blank text answers with an empty list, not a failure.
        if (searchText.isBlank()) { safeResult.success(ArrayList<Map<String, Any?>>()); return }
        if (JalbevanSDK.instance.isSDKReady()) {
            // A look-up that throws answers OTHER, so the call never stays open.
            CoroutineScope(Dispatchers.Main).launch(CoroutineExceptionHandler { _, e ->
                safeResult.success(JalbevanFailure(JalbevanErrorCodes.OTHER, e.toString()).toJson())
            }) {
                // The database scan and the sort stay off the main thread; only the final success
                // call runs on Main.
                val searchResult = withContext(Dispatchers.Default) {
                    val searchResults = ArrayList<Map<String, Any?>>()

                    allFoodNames = JalbevanSDK.instance.lookupAllFoodItemsInDatabase()
                    val splitWords = searchText.splitWordsWithoutSpecialChars()
                    // For example, if the query splits into "chicken" and "soup", then "Chicken
                    // Curry" matches, because one word is enough.
                    val matchingNames = allFoodNames!!.filter { foodName ->
                        splitWords.any { foodName.contains(it, ignoreCase = true) }
                    }
                    // The time is measured only for the log line below.
                    val sortStart = Calendar.getInstance().timeInMillis
                    val sortedJalbevanResultsNames = matchingNames.sortedWith(SearchFoodNameComparator(splitWords))
                    l("Sorted jalbevan ${sortedJalbevanResultsNames.size} items, took: " +
                            "${Calendar.getInstance().timeInMillis - sortStart}ms.")

                    for (jalbevanResultName in sortedJalbevanResultsNames) {
                        // The limit is checked before each entry, a recipe's second one included.
                        if (searchResults.size >= limit) break
                        val jalbevanID = JalbevanSDK.instance.lookupJalbevanIDFor(jalbevanResultName)
                        // Names with no ID, or with no attributes, are skipped and take no room in
                        // the limit.
                        if (jalbevanID.isNullOrEmpty()) continue
                        val jalbevanAttrb = JalbevanSDK.instance.lookupJalbevanAttributesFor(jalbevanID)
                        if (jalbevanAttrb == null) continue
                        // If conversion yields null, no food entry is added, but the recipe below
                        // can still be added.
                        FoodItemData.fromJalbevanIdAttributes(jalbevanAttrb)?.let { searchResults.add(it.toJson()) }
                        // With limit 3 and two entries so far, the food makes three, so 3 < 3
                        // fails and its recipe is dropped.
                        if (searchMode == SearchMode.FoodAndRecipe && jalbevanAttrb.jalbevanFoodRecipe != null && searchResults.size < limit) {
                            val recipe = jalbevanAttrb.jalbevanFoodRecipe
                            RecipeItemData
                                .fromJalbevanIdAttributes(jalbevanAttrb, updateNamesOfFoodItemData(recipe.foodItems))
                                ?.let { searchResults.add(it.toJson()) }
                        }
                    }
                    searchResults
                }
                safeResult.success(searchResult)
            }
        }
        else safeResult.success(JalbevanFailure(
            JalbevanErrorCodes.JALBEVAN_SDK_IS_NOT_READY,
            "Jalbevan SDK is not ready").toJson())
    }

    /**
     * Looks up each ingredient again by its ID to build full FoodItemData. Ingredients whose
     * look-up or conversion gives null are dropped, so the list can be shorter than the input.
     */
    private fun updateNamesOfFoodItemData(listOfJalbevanFoodItems: List<JalbevanFoodItemData>):List<FoodItemData>{
        val foodData = mutableListOf<FoodItemData>()
        listOfJalbevanFoodItems.forEach { jalbevanFoodItem ->
            JalbevanSDK.instance.lookupJalbevanAttributesFor(jalbevanFoodItem.jalbevanID)?.let { jalbevanAttrib ->
                FoodItemData.fromJalbevanIdAttributes(jalbevanAttrib)?.let { foodData.add(it) }
            }
        }
        return foodData
    }

    fun fetchFoodDataByBarcode(barcode: String) {
        // An empty barcode answers null, the same as a barcode with no match.
        if (barcode.isEmpty()){
            safeResult.success(null)
            return
        }
        if (JalbevanSDK.instance.isSDKReady()) {
            JalbevanSDK.instance
                .fetchJalbevanIDAttributesForBarcode(barcode) { jalbevanIDAttributes ->
                    val foodItemData = jalbevanIDAttributes?.jalbevanFoodItemData?.let {
                        FoodItemData.fromJalbevanIdAttributes(jalbevanIDAttributes)
                    }
                    safeResult.success(foodItemData?.toJson())
                }
        } else
            safeResult.success(
                JalbevanFailure(
                    JalbevanErrorCodes.JALBEVAN_SDK_IS_NOT_READY,
                    "Jalbevan SDK is not ready"
                ).toJson()
            )
    }

}
