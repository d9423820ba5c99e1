/*
 * Handles one frame's object detections. It releases the frame first, then rescales each box into
 * fractions of the frame width and height and posts the list to the main thread. Unlike the logo
 * path, no aggregator is involved.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

import ai.jalbevan.passiosdk.passiofood.ObjectDetectionCandidate

import android.graphics.Bitmap
import android.graphics.RectF

import androidx.camera.core.ImageProxy

class ObjectDetectionCallback(
    val recognizer: JalbevanRecognizer,
    val imageProxy: ImageProxy,
    val bitmap: Bitmap
) : (List<ObjectDetectionCandidate>) -> Unit {
    override fun invoke(result: List<ObjectDetectionCandidate>) {
        // Closing comes first, so the frame is released even when no listener is registered.
        recognizer.tryCloseImage(imageProxy, bitmap)

        // Listeners get the candidates with their boxes normalized by the frame size.
        val normalized = result.map {
            ObjectDetectionCandidate(
                it.jalbevanID, it.confidence, RectF(
                    it.boundingBox.left / recognizer.frameWidth,
                    it.boundingBox.top / recognizer.frameHeight,
                    it.boundingBox.right / recognizer.frameWidth,
                    it.boundingBox.bottom / recognizer.frameHeight
                )
            )
        }

        // A box of right 320 on a 640-wide frame reaches the listener as 0.5.
        recognizer.mainThreadHandler.post(ObjectDetectionResultRunnable(this, normalized))
    }
}
