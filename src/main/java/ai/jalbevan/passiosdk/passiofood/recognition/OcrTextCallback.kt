/*
 * Posts each recognized text string to the main thread for the recognizer's OCR listener.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

class OcrTextCallback(
    val recognizer: JalbevanRecognizer
) : (String) -> Unit {

    override fun invoke(recognizedText: String) {
        recognizer.mainThreadHandler.post(OcrTextRunnable(this, recognizedText))
    }
}
