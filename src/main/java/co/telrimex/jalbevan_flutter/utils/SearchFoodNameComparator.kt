package co.telrimex.jalbevan_flutter.utils

/**
 * Orders food names by how well they match the search words. The best match sorts first, so
 * compare returns -1 when o1 ranks higher. The tiers are: the same words in the same order, then
 * the same words in any order, then names starting with the first search word, then the count of
 * equal words, then the count of substring matches.
 */
class SearchFoodNameComparator(private val searchTermList: List<String>) : Comparator<String?> {
    override fun compare(o1: String?, o2: String?): Int {
        // A null on either side compares as equal, so it stays wherever the sort leaves it.
        if (o1 == null || o2 == null) return 0
        val wordList1 = o1.splitWordsWithoutSpecialChars()
        val wordList2 = o2.splitWordsWithoutSpecialChars()

        //case-0  search term - [meat chicken]
        // a word list equal to the search term in the same order, e.g. [meat, chicken], comes first
        val isWordList1EqualsSearchTermInOrder = listsEqualInOrder(wordList1, searchTermList)
        val isWordList2EqualsSearchTermInOrder = listsEqualInOrder(wordList2, searchTermList)
        if (isWordList1EqualsSearchTermInOrder && isWordList2EqualsSearchTermInOrder) return 0 //both are equal
        if (isWordList1EqualsSearchTermInOrder && !isWordList2EqualsSearchTermInOrder) return -1 //wordList1 comes first
        if (isWordList2EqualsSearchTermInOrder && !isWordList1EqualsSearchTermInOrder) return 1 //wordList2 comes first

        //case-1  search term - [meat chicken]
        // a word list with the same words as the search term in any order, e.g. [chicken, meat], comes first
        val isWordList1EqualSearchTermNotInOrder = listsEqualNotInOrder(wordList1, searchTermList)
        val isWordList2EqualSearchTermNotInOrder =
            listsEqualNotInOrder(wordList2, searchTermList)
        if (isWordList1EqualSearchTermNotInOrder && isWordList2EqualSearchTermNotInOrder) return 0
        if (isWordList1EqualSearchTermNotInOrder && !isWordList2EqualSearchTermNotInOrder) return -1 // wordList1 comes first
        if (isWordList2EqualSearchTermNotInOrder && !isWordList1EqualSearchTermNotInOrder) return 1 // wordList2 comes first

        //case-2  search term - [meat, chicken]
        // a word list starting with the first search term word, e.g. [meat, vegetable], comes first
        val isFirstWordListFirstElementEqualsSearchTermFirsElement =
            isFirstSearchWordIsFirstInWordList(wordList1, searchTermList)
        val isSecondWordListFirstElementEqualsSearchTermFirstElement =
            isFirstSearchWordIsFirstInWordList(wordList2, searchTermList)

        //both start with the first search term word; rank by number of equal words
        if (isFirstWordListFirstElementEqualsSearchTermFirsElement && isSecondWordListFirstElementEqualsSearchTermFirstElement) {
            // With search [meat, chicken], "meat chicken soup" counts 2 and "meat pie" counts 1,
            // so the soup ranks first.
            val wordsListOneEqualCount = countNumberOfEqualMatches(wordList1)
            val wordsListTwoEqualCount = countNumberOfEqualMatches(wordList2)
            if (wordsListOneEqualCount == wordsListTwoEqualCount) return 0
            return if (wordsListOneEqualCount > wordsListTwoEqualCount) -1 else 1
        }

        if (isFirstWordListFirstElementEqualsSearchTermFirsElement && !isSecondWordListFirstElementEqualsSearchTermFirstElement) return -1 //wordList1 needs to be higher than wordList2
        if (isSecondWordListFirstElementEqualsSearchTermFirstElement && !isFirstWordListFirstElementEqualsSearchTermFirsElement) return 1 //wordList2 needs to be higher than wordList1

        // otherwise rank by equal word matches, falling back to partial word matches
        val wordsOneListEqualCount = countNumberOfEqualMatches(wordList1)
        val wordsTwoListEqualCount = countNumberOfEqualMatches(wordList2)

        // Substring matching is used only when neither name has a whole-word match. For example,
        // "chickens" contains "chicken".
        if (wordsOneListEqualCount > 0 || wordsTwoListEqualCount > 0) {
            if (wordsOneListEqualCount == wordsTwoListEqualCount) return 0
            return if (wordsOneListEqualCount > wordsTwoListEqualCount) -1 else 1
        } else {
            val wordsOneListContainCount = countNumberOfContainMatches(wordList1)
            val wordsTwoListContainCount = countNumberOfContainMatches(wordList2)
            if (wordsOneListContainCount == wordsTwoListContainCount) return 0
            return if (wordsOneListContainCount > wordsTwoListContainCount) -1 else 1
        }

    }

    internal fun listsEqualInOrder(list1: List<String>, list2: List<String>): Boolean {
        if (list1.size != list2.size) return false
        for (i in list1.indices){
            if (!list1[i].equals(list2[i], ignoreCase = true)){
                return false
            }
        }
        return true
    }

    internal fun listsEqualNotInOrder(list1: List<String>, list2: List<String>): Boolean {
        // The sizes must match, and each word of list1 must occur somewhere in list2, ignoring
        // case.
        if (list1.size != list2.size) return false
        for (element1 in list1) {
            var elementExistsInList2 = false
            for (element2 in list2) {
                if (element1.equals(element2, ignoreCase = true)) {
                    elementExistsInList2 = true
                    break
                }
            }
            if (!elementExistsInList2) {
                return false
            }
        }
        return true
    }

    /**
     * Only the first elements are compared, ignoring case. The result is false if either list is
     * empty.
     */
    internal fun isFirstSearchWordIsFirstInWordList(list1: List<String>, list2: List<String>): Boolean {
        if (list1.isEmpty() || list2.isEmpty()) {
            return false
        }
        return list1[0].equals(list2[0], ignoreCase = true)
    }


    /**
     * Every pair of search word and word that matches is counted, so a repeated word counts each
     * time. Search [meat] against [meat, meat] gives 2.
     */
    internal fun countNumberOfEqualMatches(wordList: List<String>): Int {
        var count = 0
        for (searchTermWord in searchTermList) {
            for (word in wordList) {
                if (searchTermWord.equals(word, ignoreCase = true)) {
                    count++
                }
            }
        }
        return count
    }

    internal fun countNumberOfContainMatches(wordList: List<String>): Int {
        var count = 0
        for (searchTermWord in searchTermList) {
            for (word in wordList) {
                if (word.contains(searchTermWord, ignoreCase = true)) {
                    count++
                }
            }
        }
        return count
    }

}
