/*
 * Delivers an OCR code, which may be null, and its confidence on the main thread to the OCR
 * listener held at run time.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

class OcrResultRunnable(
    private val outer: OcrResultCallback,
    private val ocrCode: String?,
    private val confidence: Float
) : Runnable {
    override fun run() {
        outer.recognizer.ocrListener.get()?.onOCRResult(
            ocrCode,
            confidence
        )
    }
}
