package ai.jalbevan.passiosdk.passiofood.voting

import ai.jalbevan.passiosdk.passiofood.ClassificationCandidate
import ai.jalbevan.passiosdk.passiofood.ObjectDetectionCandidate
import ai.jalbevan.passiosdk.passiofood.JalbevanSDK

private const val CONFIDENCE_THRESHOLD = 0.35

/**
 * Implementation of [VotingLayer] that implements a voting strategy for candidates between the HNN model and the KNN models.
 */
internal class HNNKNNVotingLayer : VotingLayer {
    override fun vote(
        objectDetectionCandidate: ObjectDetectionCandidate,
        hnnCandidate: ClassificationCandidate,
        knnCandidate: ClassificationCandidate
    ): ObjectDetectionCandidate? {
        return when {
            // The strict comparison means 0.35 passes and 0.34 is rejected.
            hnnCandidate.confidence < CONFIDENCE_THRESHOLD -> null
            // Candidates with this ID are always rejected, whatever the KNN result.
            hnnCandidate.jalbevanID == JalbevanSDK.BKG_JALBEVAN_ID -> null
            // The accepted result takes the HNN ID and confidence and the detector's bounding box.
            hnnCandidate.jalbevanID == knnCandidate.jalbevanID -> {
                ObjectDetectionCandidate(
                    hnnCandidate.jalbevanID,
                    hnnCandidate.confidence,
                    objectDetectionCandidate.boundingBox
                )
            }
            // The HNN vote is also accepted when the KNN result is one of its siblings
            JalbevanSDK.instance.lookupAllSiblingsFor(hnnCandidate.jalbevanID)?.contains(knnCandidate.jalbevanID) == true -> {
                ObjectDetectionCandidate(
                    hnnCandidate.jalbevanID,
                    hnnCandidate.confidence,
                    objectDetectionCandidate.boundingBox
                )
            }
            else -> null
        }
    }
}
