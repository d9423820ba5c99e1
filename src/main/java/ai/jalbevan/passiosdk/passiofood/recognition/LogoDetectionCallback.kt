/*
 * Handles one frame's logo detections. It releases the frame, rescales each box to a fraction of
 * the frame size, feeds the rescaled list to the current aggregator if one is set, and posts it to
 * the main thread for the logo listener. The aggregator is read from the shared atomic reference
 * on each call, so it can change between frames.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

import ai.jalbevan.passiosdk.passiofood.FoodRecognitionListener
import ai.jalbevan.passiosdk.passiofood.ObjectDetectionCandidate
import ai.jalbevan.passiosdk.passiofood.utils.AggregateHelper

import android.graphics.Bitmap
import android.graphics.RectF

import androidx.camera.core.ImageProxy

import java.util.concurrent.atomic.AtomicReference

class LogoDetectionCallback(
    val recognizer: JalbevanRecognizer,
    val imageProxy: ImageProxy,
    val bitmap: Bitmap,
    val aggregateHelper: AtomicReference<AggregateHelper?>,
    val currentFoodDetectionListener: FoodRecognitionListener?
) : (List<ObjectDetectionCandidate>) -> Unit {

    override fun invoke(result: List<ObjectDetectionCandidate>) {
        recognizer.tryCloseImage(imageProxy, bitmap)

        // The candidates are passed on with their boxes normalized by the frame size.
        val normalized = result.map {
            // With a 640 by 480 frame, a box of left 320, top 240, right 640, bottom 480 becomes
            // 0.5, 0.5, 1.0, 1.0. The ID and confidence are copied unchanged.
            ObjectDetectionCandidate(
                it.jalbevanID, it.confidence, RectF(
                    it.boundingBox.left / recognizer.frameWidth,
                    it.boundingBox.top / recognizer.frameHeight,
                    it.boundingBox.right / recognizer.frameWidth,
                    it.boundingBox.bottom / recognizer.frameHeight
                )
            )
        }

        // Whenever an aggregator is set, a listener must be given, or this throws.
        aggregateHelper.get()?.onLogoCandidates(normalized, currentFoodDetectionListener!!)
        // The aggregator receives the candidates on the calling thread, before this post lets the
        // listener see them on the main thread.
        recognizer.mainThreadHandler.post(LogoDetectionResultRunnable(this, normalized))

    }
}
