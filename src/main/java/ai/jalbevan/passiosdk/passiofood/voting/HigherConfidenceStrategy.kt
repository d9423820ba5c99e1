/*
 * Settles overlapping detections by discarding the less confident candidate, so the more confident
 * one survives ObjectDetectionStrategy.process.
 */
package ai.jalbevan.passiosdk.passiofood.voting

import ai.jalbevan.passiosdk.passiofood.ObjectDetectionCandidate

/**
 * Candidate discard strategy that selects the candidate with the highest confidence.
 */
internal class HigherConfidenceStrategy : ObjectDetectionStrategy() {
    override fun discardCandidate(
        firstCandidate: ObjectDetectionCandidate,
        secondCandidate: ObjectDetectionCandidate
    ): ObjectDetectionCandidate {
        // On a tie the second candidate is discarded, so the earlier list entry wins.
        return if (firstCandidate.confidence >= secondCandidate.confidence) {
            secondCandidate
        } else {
            firstCandidate
        }
    }
}
