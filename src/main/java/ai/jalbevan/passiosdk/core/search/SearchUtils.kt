/*
 * Ranks the strings in a list by how closely they match a search term, ignoring case under the
 * default locale and also trying a simple plural form and forms with commas removed. Each item
 * goes into the first of four tiers it fits: exact match, starts with the term, ends with the term
 * as a last word, or contains it. Tiers are sorted by length and joined in that order, and items
 * that match nothing are left out.
 */
package ai.jalbevan.passiosdk.core.search

import java.util.Locale

object SearchUtils {
    /**
     * Return plural of a word.
     */
    private fun getPlural(term: String): String {
        // Examples: "apple" becomes "apples", "berry" becomes "berries", and "peas" is returned
        // unchanged.
        if (term.endsWith("s")) {
            return term
        } else if ( term.endsWith("y")) {
            val stem = term.substring(0, term.length - 1)
            return stem + "ies"
        } else {
            return term + "s"
        }
    }
    /**
     * Basic plural ranking search implementation.
     */
    fun searchFor(term: String, list: List<String>): List<String> {
        val lowerTerm: String = term.lowercase(Locale.getDefault())
        val pluralTerm: String = getPlural(lowerTerm)
        // Removing commas lets a term like "chicken breast" exactly match an item "Chicken,
        // breast".
        val noCommaTerm: String = lowerTerm.replace(",", "")
        val noCommaPlural: String = pluralTerm.replace(",", "")
        val exactMatch: MutableList<String>  = mutableListOf()
        val startsWith: MutableList<String> = mutableListOf()
        val endWith: MutableList<String> = mutableListOf()
        val contains: MutableList<String>  = mutableListOf()
        for (nextItem in list) {
            val item: String = nextItem.lowercase(Locale.getDefault())
            val itemNoComma: String = item.replace(",", "")
            // The item is added lowercased, so results do not keep the original casing.
            if (item == lowerTerm || item == pluralTerm || itemNoComma == noCommaTerm || itemNoComma == noCommaPlural) {
                exactMatch.add(item)
            }
            else if (item.startsWith(lowerTerm) || item.startsWith(pluralTerm) || itemNoComma.startsWith(noCommaTerm) || itemNoComma.startsWith(noCommaPlural)) {
                startsWith.add(item)
            }
            else if (item.endsWith(" "+lowerTerm) || item.endsWith(" "+pluralTerm) || itemNoComma.endsWith(" "+noCommaTerm) || itemNoComma.endsWith(" "+noCommaPlural)) {
                endWith.add(item)
            }
            else if (item.contains(lowerTerm) || item.contains(pluralTerm)) {
                contains.add(item)
            }
        }
        if (exactMatch.count() > 1) {
            exactMatch.sortBy { it.length }
        }
        // Prefix and suffix matches are ranked together; the sort is stable, so items of equal
        // length keep their list order.
        startsWith.addAll(endWith)
        val combSorted = startsWith.sortedBy { it.length }
        if (contains.count() > 1) {
            contains.sortBy { it.length }
        }
        combSorted.let {
            exactMatch.addAll(it)
        }
        contains.let {
            exactMatch.addAll(it)
        }
        // Order is exact matches, then the merged prefix and suffix matches, then substring
        // matches, each shortest first.
        return exactMatch
    }
}
