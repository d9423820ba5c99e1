/*
 * Wraps a voted candidate together with separate od, hnn and knn candidates so that their results
 * can be compared side by side.
 */
package ai.jalbevan.passiosdk.passiofood

import android.graphics.Bitmap

/**
 * The ID and confidence come from votedCandidate, but the bounding box comes from odCandidate.
 */
class DebugCandidate(val votedCandidate: ObjectDetectionCandidate,
                     val odCandidate: ObjectDetectionCandidate,
                     val hnnCandidate: ClassificationCandidate,
                     val knnCandidate: ClassificationCandidate,
                     croppedImage: Bitmap?) : DetectedCandidate(votedCandidate.jalbevanID, votedCandidate.confidence, odCandidate.boundingBox, croppedImage) {

    /**
     * Prints only the four IDs, for example "vote: a, od: a, hnn: b, knn: a".
     */
    override fun toString(): String {
        return "vote: ${votedCandidate.jalbevanID}, od: ${odCandidate.jalbevanID}, hnn: ${hnnCandidate.jalbevanID}, knn: ${knnCandidate.jalbevanID}"
    }
}
