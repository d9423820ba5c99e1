/*
 * Handles a finished text recognition by passing the raw text on, optionally parsing nutrition
 * facts, and matching the text with the KNN matcher to get an OCR candidate. Empty text and weak
 * or missing matches both report null with score zero.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

import ai.jalbevan.passiosdk.core.ocr.OCRKNNMatcher
import ai.jalbevan.passiosdk.passiofood.nutritionfacts.JalbevanNutritionFacts

import com.google.android.gms.tasks.OnSuccessListener
import com.google.mlkit.vision.text.Text

internal class OcrSuccessListener(
    private val recognizer: JalbevanRecognizer,
    private val onTextRecognized: (String) -> Unit,
    private val onOCRResult: (String?, Float) -> Unit,
    private val runNutritionFactsDetection: Boolean,
    private val onNutritionFactsDetection: (JalbevanNutritionFacts?) -> Unit
) : OnSuccessListener<Text> {

    override
    fun onSuccess(text: Text) {
        val rawText = text.text
        onTextRecognized.invoke(rawText)
        if (rawText.isEmpty()) {
            onOCRResult.invoke(null, 0.0f)
            if (runNutritionFactsDetection) {
                onNutritionFactsDetection.invoke(null)
            }
        } else {
            if (runNutritionFactsDetection) {
                // Parsing runs as a job on the OCR queue, so the nutrition facts callback may fire
                // after onOCRResult below.
                recognizer.ocrQueue.postJob(object : Runnable {
                    override
                    fun run() {
                        onNutritionFactsDetection.invoke(recognizer.nutritionFactsReader.onTextRecognized(text))
                    }
                })
            }
            val ocrKNNMatcher: OCRKNNMatcher? = recognizer.modelHolder.ocrknnMatcher
            val result = ocrKNNMatcher?.matchText(text.text)
            // A missing matcher or a score under 0.4 gives null and 0; a score of exactly 0.4
            // passes through.
            if (result == null || result.second < LOW_SCORE) {
                onOCRResult.invoke(null, 0.0f)
            } else {
                onOCRResult.invoke(result.first, result.second)
            }
        }
    }

    companion object {
        private const val LOW_SCORE: Double = 0.4
    }

}
