/*
 * Callback that delivers classification results as a list of ClassificationCandidate.
 */
package ai.jalbevan.passiosdk.passiofood

interface ClassificationListener {
    fun onClassificationResult(candidates: List<ClassificationCandidate>)
}
