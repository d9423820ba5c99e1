/*
 * Runs one food detection pass over a camera bitmap as a Runnable. It reads which detectors are
 * enabled from the optional configuration and builds an aggregator that expects that many reports.
 * It then starts each enabled detector with a callback that forwards into the aggregator. A
 * detector whose model is missing reports an empty result straight away, so a missing model still
 * yields a report from this code.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

import ai.jalbevan.passiosdk.core.utils.BitmapUtil
import ai.jalbevan.passiosdk.core.utils.ImageUtils
import ai.jalbevan.passiosdk.passiofood.FoodCandidates
import ai.jalbevan.passiosdk.passiofood.FoodDetectionConfiguration
import ai.jalbevan.passiosdk.passiofood.FoodRecognitionListener
import ai.jalbevan.passiosdk.passiofood.utils.AggregateHelper

import android.graphics.Bitmap
import android.graphics.Matrix

import java.util.concurrent.atomic.AtomicReference

class FoodDetectionRunnable(
    private val recognizer: JalbevanRecognizer,
    private val bitmap: Bitmap,
    private val detectionConfig: FoodDetectionConfiguration?,
    val onDetectionCompleted: ((FoodCandidates?) -> Unit)
) : Runnable {

    override
    fun run() {
        // Detectors work on a 360 by 360 crop; the forward matrix maps frame pixels into it, and
        // the inverse built below maps crop coordinates back to the frame.
        val cropSize = 360
        val expectsReverse = false
        val frameToCropTransform = ImageUtils.getTransformationMatrix(bitmap.width, bitmap.height, cropSize, cropSize, 0, expectsReverse)
        val cropToFrameTransform = Matrix()
        frameToCropTransform.invert(cropToFrameTransform)
        // With a null configuration only visual detection runs, so detectorCount below becomes 1.
        val detectVisual = detectionConfig?.detectVisual ?: true
        val detectBarcodes = detectionConfig?.detectBarcodes ?: false
        val detectOCR = detectionConfig?.detectOCR ?: false
        val detectLogos = detectionConfig?.detectLogos ?: false

        // Number of detectors whose results the aggregator waits for
        val detectorCount = listOf(detectVisual, detectLogos, detectBarcodes, detectOCR).count { it }

        val listener = DetectFoodRecognitionListener(this)

        val atomic_listener = AtomicReference<FoodRecognitionListener>(listener)
        // The aggregator gets the bitmap rotated by the sensor rotation, or by 0 degrees when none
        // is known, while the detectors below receive the unrotated bitmap.
        val rotateBitmap = BitmapUtil.rotateBitmap(bitmap, recognizer.cameraProxy.getSensorRotation()?.toFloat() ?: 0f)
        val aggregator = AggregateHelper(rotateBitmap, detectorCount, recognizer.mainThreadHandler,atomic_listener)

        if (detectVisual) {
            // Visual voting needs both detectors; if either model is absent, an empty food list is
            // reported in place of a result.
            if (recognizer.modelHolder.objectDetector == null || recognizer.modelHolder.hnnDetector == null) {
                aggregator.onFoodCandidates(emptyList(), listener)
            } else {
                recognizer.runVoting(bitmap, frameToCropTransform, cropToFrameTransform, DebugCandidatesCallback(aggregator, listener))
            }
        }

        if (detectLogos) {
            if (recognizer.modelHolder.logoDetector == null) {
                aggregator.onLogoCandidates(emptyList(), listener)
            } else {
                recognizer.runLogoDetection(bitmap, frameToCropTransform, cropToFrameTransform, LogoCandidatesCallback(aggregator, listener))
            }
        }

        if (detectBarcodes) {
            if (recognizer.modelHolder.barcodeDetector == null) {
                aggregator.onBarcodeCandidates(emptyList(), listener)
            } else {
                recognizer.runBarcodeDetection(bitmap, BarcodeCandidatesCallback(aggregator, listener))
            }
        }

        if (detectOCR) {
            if (recognizer.modelHolder.ocrDetector == null) {
                aggregator.onOCRCandidate(null, listener)
            } else {
                // The raw-text callback is a no-op here; only the matched OCR candidate reaches
                // the aggregator.
                recognizer.runOCR(bitmap, {}, OcrCandidateCallback(aggregator, listener))
            }
        }
    }
}
