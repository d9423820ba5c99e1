/*
 * Forwards logo detection candidates unchanged to the aggregator, together with the detection
 * listener fixed at construction.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

import ai.jalbevan.passiosdk.passiofood.ObjectDetectionCandidate
import ai.jalbevan.passiosdk.passiofood.utils.AggregateHelper

class LogoCandidatesCallback(
    val aggregateHelper: AggregateHelper,
    val listener: DetectFoodRecognitionListener
) : (List<ObjectDetectionCandidate>) -> Unit {
    override fun invoke(logoCandidates: List<ObjectDetectionCandidate>) {
        aggregateHelper.onLogoCandidates(logoCandidates, listener)
    }
}
