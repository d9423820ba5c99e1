/*
 * Forwards an OCR code to the aggregator with the detection listener. The confidence argument is
 * ignored.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

import ai.jalbevan.passiosdk.passiofood.utils.AggregateHelper

class OcrCandidateCallback(
    val aggregateHelper: AggregateHelper,
    private val listener: DetectFoodRecognitionListener
) : (String?, Float) -> Unit {
    override fun invoke(ocrCode: String?, confidence: Float) {
        aggregateHelper.onOCRCandidate(ocrCode, listener)
    }
}
