/*
 * Scores a bitmap with a two-output TF Lite model and returns the top label of each output.
 * recognizeImage scales the bitmap to the input size and packs its RGB values into the inherited
 * imgData. It then runs the interpreter with both output arrays and picks each maximum through
 * best.
 */
package ai.jalbevan.passiosdk.passiofood.tflite

import ai.jalbevan.passiosdk.core.tflite.TFLiteRecognizer
import ai.jalbevan.passiosdk.passiofood.ClassificationCandidate

import android.content.Context
import android.graphics.Bitmap
import android.util.Size

import java.io.File

/**
 * The food classifier: two outputs of one score per label, the HNN's and the KNN's; each gives
 * its best label.
 */
class TFLiteHNNKNNDetector(
    context: Context,
    modelName: String?,
    modelFile: File?,
    labels: List<String>,
    key1: String,
    key2: String,
    inputSize: Size,
    isQuantized: Boolean,
    labelOffset: Int
) : TFLiteRecognizer<Pair<ClassificationCandidate, ClassificationCandidate>>(
    context, modelName, modelFile, labels, key1, key2, inputSize, null, isQuantized, labelOffset
) {

    override fun recognizeImage(bitmap: Bitmap): Pair<ClassificationCandidate, ClassificationCandidate> {
        val scaled = Bitmap.createScaledBitmap(bitmap, inputSize.width, inputSize.height, true)
        scaled.getPixels(intValues, 0, inputSize.width, 0, 0, inputSize.width, inputSize.height)
        imgData.rewind()
        for (pixel in intValues) {
            // Channels go in as R, G, B, dropping alpha: bytes 0 to 255 when quantized, otherwise
            // floats 0 to 1. For example, 0xFF336699 gives 0x33, 0x66, 0x99 or 0.2, 0.4, 0.6.
            for (shift in intArrayOf(16, 8, 0)) {
                val value = (pixel shr shift) and 0xFF
                if (isQuantized) imgData.put(value.toByte()) else imgData.putFloat(value / 255f)
            }
        }
        val hnn = arrayOf(FloatArray(labels.size))
        val knn = arrayOf(FloatArray(labels.size))
        tfLite.runForMultipleInputsOutputs(arrayOf<Any>(imgData), mapOf<Int, Any>(0 to hnn, 1 to knn))
        return Pair(best(hnn[0]), best(knn[0]))
    }

    private fun best(scores: FloatArray): ClassificationCandidate {
        // An empty score array gives an empty label with score 0. labelOffset shifts the index
        // into labels, and an index past the list gives an empty label.
        val index = scores.indices.maxByOrNull { scores[it] } ?: return ClassificationCandidate("", 0f)
        return ClassificationCandidate(labels.getOrNull(index + labelOffset) ?: "", scores[index])
    }
}
