/*
 * Handles one frame's OCR result. It may feed the code to the aggregator, then posts the code and
 * confidence to the main thread for the OCR listener, and finally releases the frame.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

import ai.jalbevan.passiosdk.passiofood.FoodRecognitionListener
import ai.jalbevan.passiosdk.passiofood.utils.AggregateHelper

import android.graphics.Bitmap

import androidx.camera.core.ImageProxy

import java.util.concurrent.atomic.AtomicReference

class OcrResultCallback(
    val recognizer: JalbevanRecognizer,
    val shouldScanOCR: Boolean,
    val aggregateHelper: AtomicReference<AggregateHelper?>,
    val currentFoodDetectionListener: FoodRecognitionListener?,
    val imageProxy: ImageProxy,
    val bitmap: Bitmap
) : (String?, Float) -> Unit {
    override fun invoke(ocrCode: String?, confidence: Float) {
        // When the flag is false, the aggregator is skipped but the listener still gets the
        // result. When it is true and an aggregator is set, a null listener throws.
        if (shouldScanOCR)
            aggregateHelper.get()?.onOCRCandidate(ocrCode, currentFoodDetectionListener!!)
        recognizer.mainThreadHandler.post(
            OcrResultRunnable(this, ocrCode, confidence)
        )
        // The frame is released last, after the post has been queued.
        recognizer.tryCloseImage(imageProxy, bitmap)
    }
}
