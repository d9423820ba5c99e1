/*
 * Runs on the main thread and hands normalized logo candidates to the recognizer's logo listener,
 * which is read at run time. If no listener is set, nothing happens.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

import ai.jalbevan.passiosdk.passiofood.ObjectDetectionCandidate

class LogoDetectionResultRunnable(
    private val outer: LogoDetectionCallback,
    private val result: List<ObjectDetectionCandidate>
) : Runnable {
    override fun run() {
        outer.recognizer.logoDetectionListener.get()?.onObjectDetectionResult(
            result
        )

    }
}
