/*
 * fillInput writes the scaled frame's RGB values into imgData. recognizeImage then runs the
 * interpreter into four output arrays and turns the first count rows into candidates, and label
 * names each class through labelOffset. imgData and intValues are reused by every call.
 */
package ai.jalbevan.passiosdk.passiofood.tflite

import ai.jalbevan.passiosdk.core.tflite.TFLiteRecognizer
import ai.jalbevan.passiosdk.passiofood.ObjectDetectionCandidate

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Size

import java.io.File

/**
 * An SSD detector: the frame, scaled to the input size, gives up to MAX_DETECTIONS boxes (top,
 * left, bottom, right, 0..1), classes and scores; boxes are returned in input pixels, labelled
 * from [labels] (class index + labelOffset).
 */
open class TFLiteObjectDetectionRecognizer(
    context: Context,
    modelName: String?,
    modelFile: File?,
    labels: List<String>,
    key1: String,
    key2: String,
    inputSize: Size,
    isQuantized: Boolean,
    labelOffset: Int = 0
) : TFLiteRecognizer<List<ObjectDetectionCandidate>>(
    context, modelName, modelFile, labels, key1, key2, inputSize, null, isQuantized, labelOffset
) {

    override fun recognizeImage(bitmap: Bitmap): List<ObjectDetectionCandidate> {
        fillInput(bitmap)
        val locations = arrayOf(Array(MAX_DETECTIONS) { FloatArray(4) })
        val classes = arrayOf(FloatArray(MAX_DETECTIONS))
        val scores = arrayOf(FloatArray(MAX_DETECTIONS))
        val count = FloatArray(1)
        tfLite.runForMultipleInputsOutputs(arrayOf<Any>(imgData), mapOf<Int, Any>(0 to locations, 1 to classes, 2 to scores, 3 to count))
        // Clamping keeps indexing inside the arrays: a count of 12.0 yields 10 candidates, and a
        // count of 0 yields an empty list.
        return (0 until minOf(count[0].toInt(), MAX_DETECTIONS)).map { i ->
            val box = locations[0][i]
            // Boxes come as top, left, bottom, right, so the indices swap for RectF. Box (0.1,
            // 0.2, 0.5, 0.6) at 300×300 gives RectF(60, 30, 180, 150).
            ObjectDetectionCandidate(
                label(classes[0][i].toInt()),
                scores[0][i],
                RectF(box[1] * inputSize.width, box[0] * inputSize.height, box[3] * inputSize.width, box[2] * inputSize.height)
            )
        }
    }

    /**
     * An index outside labels falls back to the shifted index as text. With offset 1, class 4
     * gives labels[5] or "5"; with empty labels every name is a number.
     */
    protected fun label(index: Int) = labels.getOrNull(index + labelOffset) ?: (index + labelOffset).toString()

    /**
     * The bitmap scaled to the input size, as RGB values (0..255 when quantized, else 0..1).
     */
    protected fun fillInput(bitmap: Bitmap) {
        val scaled = Bitmap.createScaledBitmap(bitmap, inputSize.width, inputSize.height, true)
        scaled.getPixels(intValues, 0, inputSize.width, 0, 0, inputSize.width, inputSize.height)
        imgData.rewind()
        for (pixel in intValues) {
            // Shifts 16, 8 and 0 take red, green and blue and drop alpha. 0xFF336699 gives 51,
            // 102, 153, or 0.2, 0.4, 0.6 as floats.
            for (shift in intArrayOf(16, 8, 0)) {
                val value = (pixel shr shift) and 0xFF
                if (isQuantized) imgData.put(value.toByte()) else imgData.putFloat(value / 255f)
            }
        }
    }

    companion object {
        const val MAX_DETECTIONS = 10
    }
}
