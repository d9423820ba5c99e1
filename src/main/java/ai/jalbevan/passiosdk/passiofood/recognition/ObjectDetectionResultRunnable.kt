/*
 * Delivers normalized object detection candidates on the main thread to the object detection
 * listener held when it runs, if there is one.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

import ai.jalbevan.passiosdk.passiofood.ObjectDetectionCandidate

class ObjectDetectionResultRunnable(
    private val outer: ObjectDetectionCallback,
    private val result: List<ObjectDetectionCandidate>
) : Runnable {
     override fun run() {
        outer.recognizer.objectDetectionListener.get()?.onObjectDetectionResult(result)
    }
}
