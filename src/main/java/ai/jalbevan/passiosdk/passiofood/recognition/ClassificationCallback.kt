/*
 * Receives classification results, releases the frame's image and bitmap through the recognizer,
 * then posts the results to the main thread for the classification listener.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

import ai.jalbevan.passiosdk.passiofood.ClassificationCandidate

import android.graphics.Bitmap

import androidx.camera.core.ImageProxy

class ClassificationCallback(
    val recognizer: JalbevanRecognizer, val imageProxy: ImageProxy, val bitmap: Bitmap
) : (List<ClassificationCandidate>) -> Unit {

    override fun invoke(result: List<ClassificationCandidate>) {
        // The frame is released before posting, so it is freed whether or not a listener is set.
        recognizer.tryCloseImage(imageProxy, bitmap)

        recognizer.mainThreadHandler.post(ClassificationResultRunnable(this, result))
    }
}
