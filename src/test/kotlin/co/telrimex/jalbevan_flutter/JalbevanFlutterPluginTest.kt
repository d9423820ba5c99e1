/*
 * Exercises the food plugin's "jalbevan_flutter" method channel on an engine set up as the app
 * does it. Each call sends one method with its arguments, waits on the main looper for the single
 * answer and returns it. Look-ups answer an error code until the SDK is ready; once
 * FoodSdkTestFiles has readied it with its food rows, the answers are maps of food fields. The
 * barcode tests run inside a UPC server from FoodSdkTestFiles, and every test shuts the shared SDK
 * down afterwards.
 */
package co.telrimex.jalbevan_flutter

import ai.jalbevan.passiosdk.passiofood.FoodSdkTestFiles
import ai.jalbevan.passiosdk.passiofood.FoodSdkTestFiles.foods
import ai.jalbevan.passiosdk.passiofood.FoodSdkTestFiles.licence
import ai.jalbevan.passiosdk.passiofood.JalbevanSDK
import android.app.Activity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import testing.idle
import testing.invokeMethod
import testing.startEngine

/** The food plugin's channel as the app registers it. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class JalbevanFlutterPluginTest {
    /**
     * A real activity, used here only to read the SDK's string resources.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val engine = startEngine()

    @After
    fun shutDown() = JalbevanSDK.instance.shutDownJalbevanSDK()

    /**
     * Expects exactly one answer: single() fails if the plugin answers twice or never.
     */
    private fun call(method: String, args: Any?): Any? {
        val replies = engine.invokeMethod("jalbevan_flutter", method, args)
        FoodSdkTestFiles.awaitMain { replies.values.isNotEmpty() }
        return replies.values.single()
    }

    @Suppress("UNCHECKED_CAST")
    private fun list(answer: Any?) = answer as List<Map<String, Any?>>

    /**
     * With the licence the tests start from, init answers a key error, and exactly once.
     */
    @Test
    fun initAnswersTheKeyErrorOfThePlaceholderKeyOnce() {
        val replies = engine.invokeMethod("jalbevan_flutter", "init", mapOf("autoDownloadFiles" to true))
        // Runs the main looper until it is idle, so that a second answer, if there were one, would
        // have arrived.
        idle()

        assertEquals(1, replies.values.size)
        val failure = replies.values[0] as Map<*, *>
        assertEquals(5, failure["errorCode"])
        assertEquals(activity.getString(ai.jalbevan.passiosdk.R.string.key_not_valid_message), failure["errorMessage"])
    }

    @Test
    fun lookUpsAnswerNotReadyUntilTheSdkIsConfigured() {
        // Before the SDK is configured, name and barcode look-ups answer error code 4.
        assertEquals(4, (call("fetchFoodDataByFoodName", mapOf("searchText" to "apple")) as Map<*, *>)["errorCode"])
        assertEquals(4, (call("fetchFoodDataByBarcode", mapOf("barcode" to "0012345678905")) as Map<*, *>)["errorCode"])
        // A search of only spaces answers an empty list rather than an error.
        assertEquals(emptyList<Any>(), call("fetchFoodAndRecipeByName", mapOf("searchText" to "  ")))
    }

    @Test
    fun fetchFoodDataByFoodNameAnswersTheMatchingFoodsBestFirst() {
        FoodSdkTestFiles.readySdk(activity, licence(), *foods)
        val found = list(call("fetchFoodDataByFoodName", mapOf("searchText" to "apple", "limit" to 10)))

        // Exact matches come first, then longer names that contain the text.
        assertEquals(listOf("apple", "green apple", "pineapple"), found.map { it["name"] })
        assertEquals(52.0, found[0]["calories"])
        assertEquals(100.0, found[0]["referenceWeight"])
        // The selected unit comes from the food's first unit, the medium of 182 g.
        assertEquals(mapOf("unitName" to "medium", "weight" to 182.0), found[0]["selectedUnit"])
    }

    @Test
    fun fetchFoodAndRecipeByNameAddsRecipesWithinTheLimit() {
        FoodSdkTestFiles.readySdk(activity, licence(), *foods)
        val found = list(call("fetchFoodAndRecipeByName", mapOf("searchText" to "apple", "limit" to 2)))

        // A limit of 2 keeps the food and one recipe; the recipe lists the foods it is made of.
        assertEquals(listOf("apple", "apple pie"), found.map { it["name"] })
        assertEquals(listOf("apple"), list(found[1]["foodItems"]).map { it["name"] })
        assertEquals(mapOf("unitName" to "serving", "weight" to 364.0), found[1]["selectedUnit"])
    }

    @Test
    fun fetchFoodDataByBarcodeAnswersTheProductOrNullForAnUnknownBarcode() {
        FoodSdkTestFiles.withUpcServer {
            FoodSdkTestFiles.readySdk(activity, licence(barcode = true), *foods)
            // the second look-up comes while the first fetches the token
            val replies = listOf("0012345678905", "4006381333931").map {
                engine.invokeMethod("jalbevan_flutter", "fetchFoodDataByBarcode", mapOf("barcode" to it))
            }
            FoodSdkTestFiles.awaitMain { replies.all { it.values.isNotEmpty() } }
            val product = replies[0].values.single() as Map<*, *>
            assertEquals("Oat Crunch Cereal", product["name"])
            assertEquals("0012345678905", product["barcode"])
            assertEquals(380.0, product["calories"])
            assertEquals("Sparkling Apple Juice", (replies[1].values.single() as Map<*, *>)["name"])
            // A barcode the server does not know answers null rather than an error.
            assertNull(call("fetchFoodDataByBarcode", mapOf("barcode" to "0000000000000")))
        }
    }
}
