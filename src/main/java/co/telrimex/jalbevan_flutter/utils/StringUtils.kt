/*
 * Helpers for splitting food names into words and for case-insensitive substring checks.
 */
package co.telrimex.jalbevan_flutter.utils

val specialCharsRegex = Regex("[!+\\-()',.:?_*/\"\\\\^@]")

internal fun String.containsWordsIgnoreCase(words: List<String>): Boolean {
    // Every word must occur as a substring; an empty list returns true.
    for (word in words) {
        if (!contains(word, ignoreCase = true)) {
            return false
        }
    }
    return true
}
internal fun String.splitWordsWithoutSpecialChars(): List<String> {
    var str = this
    str = specialCharsRegex.replace(str, "")
    // Trimming first keeps a leading blank from producing an empty first word; an all-blank input
    // still gives a one-element list holding "".
    return str.trim().split("\\s+".toRegex())
}
