/*
 * Extends ClassificationCandidate with a bounding box.
 */
package ai.jalbevan.passiosdk.passiofood

import android.graphics.RectF

class ObjectDetectionCandidate(jalbevanID: String,
                               confidence: Float,
                               val boundingBox: RectF): ClassificationCandidate(jalbevanID, confidence) {


    /**
     * RectF.toShortString keeps the box compact, as "[left,top][right,bottom]".
     */
    override fun toString(): String {
        return "jalbevanID: $jalbevanID, confidence: $confidence, boundingBox: ${boundingBox.toShortString()}"
    }
}
