/*
 * On the main thread, hands recognized text to the OCR listener's text callback. If no listener is
 * set, nothing happens.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

class OcrTextRunnable(
    private val outer: OcrTextCallback,
    private val recognizedText: String
) : Runnable {
    override fun run() {
        outer.recognizer.ocrListener.get()
            ?.onTextDetected(recognizedText)
    }
}
