/*
 * Settles overlaps by discarding the candidate whose bounding box has the larger area, so the
 * smaller box survives ObjectDetectionStrategy.process.
 */
package ai.jalbevan.passiosdk.passiofood.voting

import ai.jalbevan.passiosdk.passiofood.ObjectDetectionCandidate

/**
 * Candidate discard strategy that selects the candidate with the smaller bounding box.
 */
internal class SmallerBoundingBoxStrategy : ObjectDetectionStrategy() {

    override fun discardCandidate(
        firstCandidate: ObjectDetectionCandidate,
        secondCandidate: ObjectDetectionCandidate
    ): ObjectDetectionCandidate {
        val lhsArea =
            firstCandidate.boundingBox.width() * firstCandidate.boundingBox.height()
        val rhsArea =
            secondCandidate.boundingBox.width() * secondCandidate.boundingBox.height()

        // Equal areas discard the first candidate, the opposite of the tie rule in
        // BiggerBoundingBoxStrategy.
        return if (lhsArea >= rhsArea) {
            firstCandidate
        } else {
            secondCandidate
        }
    }

}
