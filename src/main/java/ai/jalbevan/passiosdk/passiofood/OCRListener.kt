/*
 * Callback that delivers raw detected text, and a code with its confidence.
 */
package ai.jalbevan.passiosdk.passiofood

interface OCRListener {
    fun onTextDetected(detectedText: String)
    fun onOCRResult(detectedOCRCode: String?, confidence: Float)
}
