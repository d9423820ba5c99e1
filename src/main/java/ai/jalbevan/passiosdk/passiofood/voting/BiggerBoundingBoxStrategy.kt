/*
 * Settles overlaps by discarding the candidate whose bounding box has the smaller area, so
 * ObjectDetectionStrategy.process keeps the bigger box.
 */
package ai.jalbevan.passiosdk.passiofood.voting

import ai.jalbevan.passiosdk.passiofood.ObjectDetectionCandidate

/**
 * Voter that selects the candidate with the bigger bounding box.
 */
internal class BiggerBoundingBoxStrategy : ObjectDetectionStrategy() {

    override fun discardCandidate(
        firstCandidate: ObjectDetectionCandidate,
        secondCandidate: ObjectDetectionCandidate
    ): ObjectDetectionCandidate {
        val lhsArea =
            firstCandidate.boundingBox.width() * firstCandidate.boundingBox.height()
        val rhsArea =
            secondCandidate.boundingBox.width() * secondCandidate.boundingBox.height()

        // Equal areas discard the second candidate; a 10x10 first box and a 5x20 second box both
        // have area 100, so the second is dropped.
        return if (lhsArea >= rhsArea) {
            secondCandidate
        } else {
            firstCandidate
        }
    }

}
