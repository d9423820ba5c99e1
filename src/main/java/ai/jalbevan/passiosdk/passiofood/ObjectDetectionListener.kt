/*
 * Callback that delivers object detection results, each carrying a bounding box.
 */
package ai.jalbevan.passiosdk.passiofood

interface ObjectDetectionListener {
    fun onObjectDetectionResult(candidates: List<ObjectDetectionCandidate>)
}
