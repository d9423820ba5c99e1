/*
 * Base type for a recognized item: its ID, confidence and bounding box, plus a cropped bitmap that
 * may be null.
 */
package ai.jalbevan.passiosdk.passiofood

import android.graphics.Bitmap
import android.graphics.RectF

open class DetectedCandidate(val jalbevanID: String,
                             val confidence: Float,
                             val boundingBox: RectF,
                             val croppedImage: Bitmap?) {
}
