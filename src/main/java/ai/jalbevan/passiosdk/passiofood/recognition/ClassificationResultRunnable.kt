/*
 * Runs on the main-thread handler and delivers classification results to whichever listener the
 * recognizer holds when it runs. If none is set, the results are dropped.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

import ai.jalbevan.passiosdk.passiofood.ClassificationCandidate

class ClassificationResultRunnable(
    private val outer: ClassificationCallback,
    private val result: List<ClassificationCandidate>
) : Runnable {
    override fun run() {
        outer.recognizer.classificationListener.get()?.onClassificationResult(
            result
        )
    }

}
