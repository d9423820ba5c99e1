package ai.jalbevan.passiosdk.passiofood.voting

import ai.jalbevan.passiosdk.passiofood.ClassificationCandidate
import ai.jalbevan.passiosdk.passiofood.ObjectDetectionCandidate

/**
 * Contract for a voting strategy between the HNN Model and the KNN Models.
 */
interface VotingLayer {
    /**
     * A null return means the detection is rejected.
     */
    fun vote(
        objectDetectionCandidate: ObjectDetectionCandidate,
        hnnCandidate: ClassificationCandidate,
        knnCandidate: ClassificationCandidate
    ): ObjectDetectionCandidate?
}
