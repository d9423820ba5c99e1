/*
 * Checks that NutritionFactsReader turns recognised label text into nutrient values. Lines become
 * a Text of one block each, placed on 40-pixel rows, so that a value may sit to the right of its
 * name on the same row. The tests expect units to be converted and common misreadings of names and
 * digits to be accepted, and text with no nutrients to give null.
 */
package ai.jalbevan.passiosdk.passiofood.nutritionfacts

import android.graphics.Rect
import com.google.mlkit.vision.text.Text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NutritionFactsReader: a nutrition facts label read from recognised text. */
@RunWith(RobolectricTestRunner::class)
class NutritionFactsReaderTest {
    /** One text block a line, each on its row of a label 40 pixels high; a line may sit to the right of another. */
    private fun label(vararg lines: Triple<String, Int, Int>) = Text(lines.joinToString("\n") { it.first },
        lines.map { (text, row, left) -> Text.TextBlock(listOf(Text.Line(text, Rect(left, row * 40, left + 200, row * 40 + 30)))) })

    @Test
    fun readsTheLabelsValuesWithTheirUnitsAndCommonMisreadings() {
        // "Calorles" has no number of its own, so the 250 can only come from the separate line on
        // its row; "5o" is expected to read as 5.
        val facts = NutritionFactsReader().onTextRecognized(label(
            Triple("Serving Size 1 cup (228g)", 0, 0),
            Triple("Calorles", 1, 0),
            Triple("250", 1, 300),
            Triple("Total Fat 500mg", 2, 0),
            Triple("Total Carbohydrate 31g", 3, 0),
            Triple("Protein 5o", 4, 0)))!!

        assertEquals("1 cup", facts.servingSize)
        // The quantity and unit in brackets are split from the serving text: "1 cup (228g)" gives
        // 228.0 and "g".
        assertEquals(228.0, facts.servingSizeQuantity!!, 0.0)
        assertEquals("g", facts.servingSizeUnitName)
        assertEquals(250.0, facts.calories!!, 0.0)
        // 500mg is expected in grams, so 500 / 1000 = 0.5, compared within 1e-6 because the
        // division is in floating point.
        assertEquals(0.5, facts.fat!!, 1e-6)
        assertEquals(31.0, facts.carbs!!, 0.0)
        assertEquals(5.0, facts.protein!!, 0.0)
    }

    @Test
    fun aLineAsLongAsAnEarlierKeywordIsStillMatchedByALaterOne() {
        // "Fat 10.5g" has the length of "total fat", the first fat keyword
        assertEquals(10.5, NutritionFactsReader().onTextRecognized(label(Triple("Fat 10.5g", 0, 0)))!!.fat!!, 0.0)
    }

    @Test
    fun textWithoutNutrientsReadsAsNothing() {
        // A line with a number but no nutrient keyword still gives null rather than an empty
        // result.
        assertNull(NutritionFactsReader().onTextRecognized(label(Triple("Best before 2027", 0, 0))))
    }
}
