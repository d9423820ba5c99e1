/*
 * One helper serves one frame. Each detector reports through its on... method, which stores the
 * result and counts it under a lock. The report that brings the count to detectionCount builds
 * FoodCandidates and posts delivery to the main thread.
 */
package ai.jalbevan.passiosdk.passiofood.utils

import ai.jalbevan.passiosdk.passiofood.BarcodeCandidate
import ai.jalbevan.passiosdk.passiofood.DetectedCandidate
import ai.jalbevan.passiosdk.passiofood.FoodCandidates
import ai.jalbevan.passiosdk.passiofood.FoodRecognitionListener
import ai.jalbevan.passiosdk.passiofood.ObjectDetectionCandidate
import ai.jalbevan.passiosdk.passiofood.nutritionfacts.JalbevanNutritionFacts

import android.graphics.Bitmap
import android.os.Handler

import java.util.concurrent.atomic.AtomicReference

/**
 * Gathers the results of one frame's detections. Once [detectionCount] results have come in, the
 * candidates, the frame and the nutrition facts are posted to the listener that reported them,
 * if it is still the current listener.
 */
class AggregateHelper(
    private val bitmap: Bitmap,
    private val detectionCount: Int,
    private val mainThreadHandler: Handler,
    private val currentListener: AtomicReference<FoodRecognitionListener>
) {
    /**
     * Counts reports, not kinds: a kind reported twice counts twice, and a kind never reported
     * stays null in FoodCandidates.
     */
    private var results = 0
    private var detectedCandidates: List<DetectedCandidate>? = null
    private var logoCandidates: List<ObjectDetectionCandidate>? = null
    private var barcodeCandidates: List<BarcodeCandidate>? = null
    private var ocrCandidates: List<String>? = null
    private var nutritionFacts: JalbevanNutritionFacts? = null

    fun onFoodCandidates(candidates: List<DetectedCandidate>, listener: FoodRecognitionListener?) =
        onResult(listener) { detectedCandidates = candidates }

    fun onLogoCandidates(candidates: List<ObjectDetectionCandidate>, listener: FoodRecognitionListener?) =
        onResult(listener) { logoCandidates = candidates }

    fun onBarcodeCandidates(candidates: List<BarcodeCandidate>, listener: FoodRecognitionListener?) =
        onResult(listener) { barcodeCandidates = candidates }

    /**
     * A null code becomes an empty list, so this kind is never null once reported.
     */
    fun onOCRCandidate(ocrCode: String?, listener: FoodRecognitionListener?) =
        onResult(listener) { ocrCandidates = listOfNotNull(ocrCode) }

    fun onNutritionFacts(facts: JalbevanNutritionFacts?, listener: FoodRecognitionListener?) =
        onResult(listener) { nutritionFacts = facts }

    @Synchronized
    private fun onResult(listener: FoodRecognitionListener?, store: () -> Unit) {
        store()
        // Only the exact match posts. With detectionCount 3 the third report delivers, and a
        // fourth report is stored but never delivered.
        if (++results != detectionCount) return
        // Results are copied into locals here, so the posted block uses the values present at this
        // moment.
        val candidates = FoodCandidates(detectedCandidates, logoCandidates, barcodeCandidates, ocrCandidates)
        val facts = nutritionFacts
        mainThreadHandler.post {
            // The check runs on the main thread at delivery time, using the listener passed by the
            // last report. If another listener became current in the meantime, nothing is
            // delivered.
            if (listener != null && currentListener.get() === listener) {
                listener.onRecognitionResults(candidates, bitmap, facts)
            }
        }
    }
}
