/*
 * Passes debug candidates unchanged to the aggregator as food candidates, along with the detection
 * listener given at construction.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

import ai.jalbevan.passiosdk.passiofood.DebugCandidate
import ai.jalbevan.passiosdk.passiofood.utils.AggregateHelper

class DebugCandidatesCallback(
    val aggregateHelper: AggregateHelper,
    val listener: DetectFoodRecognitionListener
) : (List<DebugCandidate>) -> Unit {
    override fun invoke(debugCandidates: List<DebugCandidate>) {
        aggregateHelper.onFoodCandidates(debugCandidates, listener)
    }
}
