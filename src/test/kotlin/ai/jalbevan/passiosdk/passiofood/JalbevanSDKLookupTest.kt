/*
 * Tests the SDK's look-ups and its nutrition maths over the foods database of FoodSdkTestFiles.
 * JUnit builds a new instance for each test, so every test configures a ready SDK afresh and shuts
 * it down afterwards. The expected values follow from the rows in foods: names and synonyms,
 * parent and child links, and units, servings and nutrients. Nutrients are given per 100 g and
 * scaled to the selected serving. The last test checks unit conversions and a UPC product read
 * from stubs/upc/products.json.
 */
package ai.jalbevan.passiosdk.passiofood

import ai.jalbevan.passiosdk.passiofood.data.measurement.Kilograms
import ai.jalbevan.passiosdk.passiofood.data.measurement.Milligrams
import ai.jalbevan.passiosdk.passiofood.data.measurement.UnitMass
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanIDEntityType
import ai.jalbevan.passiosdk.passiofood.upc.UPCProduct
import ai.jalbevan.passiosdk.passiofood.upc.toJalbevanFoodItemData
import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The SDK's look-ups over a food database of the test's own (DBHelper, ModelMapper) and its nutrition maths. */
@RunWith(RobolectricTestRunner::class)
class JalbevanSDKLookupTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Built during construction, so each test starts with a configured SDK.
     */
    private val sdk = FoodSdkTestFiles.readySdk(context, FoodSdkTestFiles.licence(), *FoodSdkTestFiles.foods)

    @After
    fun shutDown() = sdk.shutDownJalbevanSDK()

    @Test
    fun namesAndSynonymsLeadToIdsAndRelations() {
        assertEquals("APL0001", sdk.lookupJalbevanIDFor("apple"))
        // The synonym malus has display 0, yet it still leads to APL0001. It is missing from the
        // list below, which holds only displayed synonyms, in alphabetical order.
        assertEquals("APL0001", sdk.lookupJalbevanIDFor("malus"))
        assertEquals(listOf("apple", "apple pie", "banana", "fruit", "green apple", "pineapple"), sdk.lookupAllFoodItemsInDatabase())
        assertEquals("FRU0001", sdk.lookupParentFor("APL0001"))
        // The siblings come from the parent FRU0001's children, without APL0001 itself.
        assertEquals(listOf("BAN0001"), sdk.lookupAllSiblingsFor("APL0001"))
        assertEquals(listOf("APL0001", "BAN0001"), sdk.lookupAllDescendantsFor("FRU0001"))
        assertEquals(listOf("FRU0001"), sdk.lookupAlternativesFor("APL0001"))
    }

    @Test
    fun anItemCarriesItsServingsOriginAndNutrientsScaledToTheSelectedServing() {
        // APL0001 has nutrition, which makes it an item. PLM0001 is an item as well, although its
        // children list is empty.
        val apple = sdk.lookupJalbevanAttributesFor("APL0001")!!
        assertEquals(JalbevanIDEntityType.item, apple.entityType)
        assertEquals(JalbevanIDEntityType.item, sdk.lookupJalbevanAttributesFor("PLM0001")!!.entityType)
        assertEquals(listOf("fruit"), apple.parents!!.map { it.name })
        val data = apple.jalbevanFoodItemData!!
        assertEquals("medium", data.selectedUnit)
        assertEquals(1.0, data.selectedQuantity, 0.0)
        assertEquals("fdc-1", data.fdcCode)
        assertEquals(1.5, data.sugarsAdded!!, 0.0)
        assertEquals(0.5, data.sugarAlcohol!!, 0.0)
        // One medium weighs 182 g. At 52 kcal per 100 g that gives 94.64, reported as 94. Fat at
        // 0.2 per 100 g gives 0.364, reported as 0.4.
        assertEquals(182.0, data.computedWeight().gramsValue(), 1e-9)
        assertEquals(94, data.totalCalories())
        assertEquals(0.4, data.totalFat(), 1e-9)

        // Half a medium is 91 g, and 14 g of carbs per 100 g gives 12.74, reported as 12.7. A unit
        // the item does not list gives 0.
        data.selectedQuantity = 0.5
        assertEquals(12.7, data.totalCarbs(), 1e-9)
        data.selectedUnit = "slice"
        assertEquals(0.0, data.totalCarbs(), 0.0)
    }

    @Test
    fun groupsTakeTheirFirstChildsDataAndBrokenLinksAreLeftOut() {
        // A group takes the data of its first child. Its quantity is the child's own serving, 1,
        // while SLC0001's child entry sets 2. A fresh look-up of APL0001 still gives 1.
        val fruit = sdk.lookupJalbevanAttributesFor("FRU0001")!!
        assertEquals("fruit", fruit.name)
        assertEquals("APL0001", fruit.jalbevanFoodItemData!!.jalbevanID)
        // the child's own serving, then the serving that a group gives it
        assertEquals(1.0, fruit.jalbevanFoodItemData!!.selectedQuantity, 0.0)
        assertEquals(2.0, sdk.lookupJalbevanAttributesFor("SLC0001")!!.jalbevanFoodItemData!!.selectedQuantity, 0.0)
        assertEquals(1.0, sdk.lookupJalbevanAttributesFor("APL0001")!!.jalbevanFoodItemData!!.selectedQuantity, 0.0)
        assertEquals(listOf("apple", "banana"), fruit.children!!.map { it.name })

        // The link to MIS0001 points at no row and is dropped, so the children list is empty.
        // EMP0001 has no child to take data from, so its data is null.
        val orphan = sdk.lookupJalbevanAttributesFor("ORP0001")!!
        assertEquals(JalbevanIDEntityType.group, orphan.entityType)
        assertEquals(emptyList<Any>(), orphan.children)
        assertNull(sdk.lookupJalbevanAttributesFor("EMP0001")!!.jalbevanFoodItemData)
        assertNull(sdk.lookupJalbevanAttributesFor("NONE"))
        assertNull(sdk.lookupParentFor("ORP0001"))
    }

    @Test
    fun aRecipeScalesItsIngredientsToTheSelectedServing() {
        // The serving weighs 364 g, which is 2 × 182 g of medium apples. The single ingredient
        // keeps its 2 medium.
        val recipe = sdk.lookupJalbevanAttributesFor("PIE0001")!!.jalbevanFoodRecipe!!
        assertEquals(listOf("serving", "gram"), recipe.servingUnits.map { it.unitName })
        assertEquals(364.0, recipe.servingUnits[0].weight.gramsValue(), 1e-9)
        assertEquals("serving", recipe.selectedUnit)
        assertEquals(2.0, recipe.foodItems.single().selectedQuantity, 1e-9)
    }

    @Test
    fun unitsConvertToGramsAndUpcProductsBecomeFoodItems() {
        // 0.5 kg is 500 g, 250 mg is 0.25 g, and 2 kg scaled by 0.5 is 1000 g.
        assertEquals(500.0, UnitMass(Kilograms(), 0.5).gramsValue(), 1e-9)
        assertEquals(0.25, UnitMass(Milligrams(), 250.0).gramsValue(), 1e-9)
        assertEquals(1000.0, (UnitMass(Kilograms(), 2.0) * 0.5).gramsValue(), 1e-9)

        val products = org.json.JSONObject(File("stubs/upc/products.json").readText()).getJSONObject("products")
        // The product is read from the same stub file that withUpcServer serves.
        val cereal = UPCProduct(products.getJSONObject("0012345678905").toString()).toJalbevanFoodItemData(JalbevanIDEntityType.barcode)
        assertEquals(listOf("cup", "bowl", "bowl"), cereal.servingSizes.map { it.unitName })
        assertEquals(40.0, cereal.computedWeight().gramsValue(), 1e-9)
        assertEquals(152, cereal.totalCalories())
        assertEquals(listOf("cup", "bowl", "gram"), cereal.servingUnits.map { it.unitName })
    }
}
