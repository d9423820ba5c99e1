/*
 * Extracts calories, carbohydrates, fat, protein and serving size from ML Kit text recognition
 * output of a nutrition label. Each recognized line is fuzzy-matched against dictionary keywords,
 * and on a hit the lines in the same horizontal row are joined left to right into one string. A
 * regex parser then reads the number, and for nutrients the unit, that follows the matched
 * keyword. Results accumulate in one JalbevanNutritionFacts object across all blocks and lines, so
 * a later row can replace an earlier value for every field except fat.
 */
package ai.jalbevan.passiosdk.passiofood.nutritionfacts

import com.google.mlkit.vision.text.Text
import java.util.regex.Pattern

private const val BLOCK_VERTICAL_MAX_OFFSET = 8
/**
 * Allows one edit per 10 keyword characters when fuzzy-matching keywords.
 */
private const val TEXT_LENGTH_PER_MISTAKE = 10

internal class NutritionFactsReader {
    /**
     * Holds the serving text, plus the quantity and unit read from its parentheses; these two stay
     * null when the serving has no parenthesized part.
     */
    private data class OCRServingSize(
        val size: String,
        val nominalQuantity: Double?,
        val nominalUnit: String?
    )

    private val dict: NutritionFactsDict = EnglishNutritionFactsDict()
    /**
     * Checked in this order by parseGrams, so a 'g' anywhere in the text wins over an 'o' or an
     * 's'.
     */
    private val gramUnits = listOf('g', 'o', 's')

    fun onTextRecognized(visionText: Text): JalbevanNutritionFacts? {
        val foundFacts = JalbevanNutritionFacts()
        /**
         * Each return@forEach below ends only the current line's checks and moves on to the next
         * line; protein is checked last, so any parse failure before it also skips the nutrients
         * after it on that line.
         */
        visionText.textBlocks.forEach { block ->
            block?.lines?.forEach { line ->
                if (line == null) return@forEach
                // The second value is the matched text as it appears in the line, not the
                // dictionary word, so the parsers can find it literally in the joined row.
                val calories = areKeywordsPresent(dict.getCalories(), line.text)
                if (calories.first) {
                    val caloriesValue = parseLine(
                        line = getLinesHorizontalTo(line, visionText).toSingleLineString(),
                        keyword = calories.second,
                        searchUnit = false
                    )
                    // Keep an already found value and skip the rest of this line
                    if (caloriesValue == null && foundFacts.calories != null) return@forEach
                    foundFacts.calories = caloriesValue
                }
                val carbs = areKeywordsPresent(dict.getCarbs(), line.text)
                if (carbs.first) {
                    parseLine(
                        line = getLinesHorizontalTo(line, visionText).toSingleLineString(),
                        keyword = carbs.second,
                        searchUnit = true
                    )?.let { foundFacts.carbs = it } ?: return@forEach
                }
                val servingSize = areKeywordsPresent(dict.getServingSize(), line.text)
                if (servingSize.first) {
                    parseServingSize(
                        line = getLinesHorizontalTo(line, visionText).toSingleLineString(),
                        keyword = servingSize.second,
                    )?.let {
                        foundFacts.servingSize = it.size.trim()
                        foundFacts.servingSizeQuantity = it.nominalQuantity
                        foundFacts.servingSizeUnitName = it.nominalUnit
                    } ?: return@forEach
                }
                val fat = areKeywordsPresent(dict.getFat(), line.text)
                // Only the first fat value found is kept; the other nutrients are replaced by
                // later matches.
                if (foundFacts.fat == null && fat.first) {
                    parseLine(
                        line = getLinesHorizontalTo(line, visionText).toSingleLineString(),
                        keyword = fat.second,
                        searchUnit = true,
                    )?.let { foundFacts.fat = it } ?: return@forEach
                }
                val protein = areKeywordsPresent(dict.getProtein(), line.text)
                if (protein.first) {
                    parseLine(
                        line = getLinesHorizontalTo(line, visionText).toSingleLineString(),
                        keyword = protein.second,
                        searchUnit = true,
                    )?.let { foundFacts.protein = it }
                }
            }
        }
        /**
         * Returns null when nothing recognizable was filled in.
         */
        return if (foundFacts.isEmpty()) null else foundFacts
    }

    /**
     * Looks for any of the keywords in the text, tolerating a few OCR mistakes.
     * Returns whether one was found and the matching lowercase part of the text.
     */
    private fun areKeywordsPresent(
        keywords: List<String>,
        targetText: String
    ): Pair<Boolean, String> {
        for (keyword in keywords) {
            if (targetText.length < keyword.length) continue
            // Keywords shorter than 5 characters must match exactly; for example "calories" (8)
            // gives 8 / 10 = 0, raised to 1 mistake, and a 20-character keyword allows 2.
            val maxMistakeCount = if (keyword.length < 5) {
                0
            } else {
                (keyword.length / TEXT_LENGTH_PER_MISTAKE).coerceAtLeast(1)
            }

            if (targetText.length == keyword.length) {
                val text = targetText.lowercase()
                if (keyword.lowercase().distanceBetween(text) <= maxMistakeCount) {
                    return true to targetText.lowercase()
                }
            } else {
                // Slides a keyword-sized window over the text and compares both in lowercase, so
                // "CALORlES" matches "calories" at distance 1.
                for (startIndex in 0..targetText.length - keyword.length) {
                    val endIndex = startIndex + keyword.length
                    val subString = targetText.substring(startIndex, endIndex)
                    val text = subString.lowercase()
                    if (keyword.lowercase().distanceBetween(text) <= maxMistakeCount) {
                        return true to subString.lowercase()
                    }
                }
            }
        }
        // The empty string is never used, because callers check the Boolean first.
        return false to ""
    }

    private fun List<Text.Line>.toSingleLineString() =
        sortedBy { it.boundingBox!!.left }.joinToString("") { "${it.text} " }.substringBeforeLast(" ")

    /**
     * Collects the lines crossing the vertical center of the target line with a similar height,
     * ordered from left to right by their right edge.
     */
    private fun getLinesHorizontalTo(targetLine: Text.Line, visionText: Text): List<Text.Line> {
        if (targetLine.boundingBox == null) return emptyList()
        val resultList = mutableListOf(targetLine)

        // Integer midpoint; for top 100 and bottom 120 this gives 110.
        val centerY =
            targetLine.boundingBox!!.top + (targetLine.boundingBox!!.bottom - targetLine.boundingBox!!.top) / 2
        val targetLineHeight = targetLine.boundingBox!!.height()

        visionText.textBlocks.forEach { block ->
            block?.lines?.forEach { line ->
                if (targetLine == line || line == null || line.boundingBox == null) {
                    return@forEach
                }
                val lineBox = line.boundingBox!!
                // Keeps only lines whose box strictly spans the target's center row.
                if (lineBox.top >= centerY || lineBox.bottom <= centerY) {
                    return@forEach
                }
                val lineHeight = lineBox.height()
                val sizeRatio = if (targetLineHeight > lineHeight) {
                    lineHeight.toDouble() / targetLineHeight
                } else {
                    targetLineHeight.toDouble() / lineHeight
                }
                // Drops lines less than half as tall as the other, or more than twice as tall;
                // heights of 8 and 20 give 0.4, so that line is excluded.
                if (sizeRatio < 0.5) {
                    return@forEach
                }
                resultList.add(line)
            }
        }
        // The order is by right edge here, but toSingleLineString re-sorts by left edge before
        // joining.
        return resultList.sortedBy { it.boundingBox!!.right }
    }

    private fun parseLine(line: String, keyword: String, searchUnit: Boolean): Double? {
        if (searchUnit) {
            // Group 1 takes any characters glued to the keyword, and group 3 the next
            // whitespace-separated token; "total fat 8g" gives group 3 "8g" and the result 8.0.
            val pattern = Pattern.quote(keyword) + "(\\S*)(\\s*)(\\S*)"
            val matcher = pattern.toPattern().matcher(line.lowercase())
            if (matcher.find().not()) return null

            val unitString = matcher.group(3) ?: return null
            // "9" and "o" are common OCR misreadings of "g"; milligrams are converted to grams
            return when {
                // These branches must stay before the plain "g" branch, since "mg9", "mng" and
                // "mg" also end in "9" or "g"; "160mg" would otherwise leave "160m" and fail to
                // parse.
                unitString.endsWith("mng") || unitString.endsWith("mg9") -> {
                    // "12mg9" becomes 12 × 0.001 = 0.012 grams.
                    unitString.substring(0, unitString.length - 3).toDoubleOrNull()?.times(0.001)
                }
                unitString.endsWith("mg") -> {
                    unitString.substring(0, unitString.length - 2).toDoubleOrNull()?.times(0.001)
                }
                unitString.endsWith("g") ||
                        unitString.endsWith("o") ||
                        unitString.endsWith("9") -> {
                    unitString.substring(0, unitString.length - 1).toDoubleOrNull()
                }
                else -> null
            }
        } else {
            // Calories need no unit, so only the digits after the keyword are taken; "calories
            // 230" gives 230.0.
            val pattern = Pattern.quote(keyword) + "(\\S*)\\s*(\\d+)"
            val matcher = pattern.toPattern().matcher(line.lowercase())
            if (matcher.find()) {
                return matcher.group(2)!!.toDouble()
            }
            return null
        }
    }

    private fun parseServingSize(line: String, keyword: String): OCRServingSize? {
        // The keyword is captured as group 1, so group 2 is the text before "(" and group 3 is the
        // parenthesized text.
        val pattern = "(${Pattern.quote(keyword)})([^(]+)\\(([^)]+)\\)"
        val matcher = pattern.toPattern().matcher(line.lowercase())
        if (matcher.find()) {
            val part1 = matcher.group(2)?.trim() ?: return null
            // Group 3 may still start with "(" when the label text contains a doubled opening
            // parenthesis.
            val part2 = matcher.group(3)?.trim()?.removePrefix("(") ?: return null
            val firstDigitIndex = part2.indexOfFirst { it.isDigit() }
            if (firstDigitIndex == -1) return null
            val lastDigitIndex = part2.indexOfLast { it.isDigit() }
            if (lastDigitIndex == -1) return null
            // The span runs from the first digit to the last digit; "240ml" gives 240.0 and "ml",
            // while "2/3 cup" keeps "2/3", which is not a Double, so the quantity is null and the
            // unit is " cup".
            val nominalQuantity = part2.substring(firstDigitIndex, lastDigitIndex + 1).toDoubleOrNull()
            val nominalUnit = part2.substring(lastDigitIndex + 1)
            return OCRServingSize(part1, nominalQuantity, nominalUnit)
        }

        // A fallback for servings without parentheses, such as "serving size 2 slices"; it needs
        // whitespace on both sides of the optional digits, so "serving size slices" does not
        // match.
        val pattern2 = "${Pattern.quote(keyword)}(\\s\\d*\\s.+)"
        val matcher2 = pattern2.toPattern().matcher(line.lowercase())
        if (matcher2.find()) {
            return OCRServingSize(matcher2.group(1)!!.trim(), null, null)
        }

        return null
    }

    private fun parseGrams(text: String): Double? {
        gramUnits.forEach { unit ->
            val index = text.indexOfLast { it == unit }
            if (index != -1) {
                // Cuts at the last occurrence of the first unit letter found; "12.5g" gives 12.5.
                return text.substring(0, index).toDoubleOrNull()
            }
        }
        // The text must be non-empty, since last() throws on an empty string; "12.59" reads as
        // 12.5 grams with a misread 'g'.
        if (text.last() == '9') {
            return text.substring(0, text.length - 1).toDoubleOrNull()
        }
        return null
    }

    private fun parseMilliliters(text: String): Double? {
        if (text.endsWith("ml")) {
            return text.substringBefore("ml").toDouble()
        }
        return null
    }

    // Levenshtein edit distance between this string and the given word
    private fun String.distanceBetween(word: String): Int {
        // Two-row dynamic programming: prev holds distances for the previous character of this
        // string, starting from 0..word.length, the cost of inserting each prefix of word.
        val prev = IntArray(word.length + 1) { it }
        val curr = IntArray(word.length + 1)

        for (letterIndex in 1..length) {
            curr[0] = letterIndex
            for (wordIndex in 1..word.length) {
                curr[wordIndex] = minOf(
                    prev[wordIndex] + 1,
                    curr[wordIndex - 1] + 1,
                    prev[wordIndex - 1] + if (this[letterIndex - 1] == word[wordIndex - 1]) 0 else 1
                )
            }
            // Copies the row in place so the arrays can be reused; when this string is empty the
            // loop never runs, and the result is word.length.
            prev.indices.forEach { prev[it] = curr[it] }
        }
        return prev[word.length]
    }
}
