package ai.jalbevan.passiosdk.passiofood

/**
 * Open so ObjectDetectionCandidate can extend it; jalbevanID is mutable, confidence is not.
 */
open class ClassificationCandidate(var jalbevanID: String,
                                   val confidence: Float) {

}
