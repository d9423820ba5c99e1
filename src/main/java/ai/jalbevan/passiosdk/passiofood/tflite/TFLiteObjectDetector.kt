package ai.jalbevan.passiosdk.passiofood.tflite

import android.content.Context
import android.util.Size

import java.io.File

/**
 * The food object detector: an SSD whose boxes carry the class index as their label.
 */
class TFLiteObjectDetector(
    context: Context,
    modelName: String?,
    modelFile: File?,
    key1: String,
    key2: String,
    inputSize: Size,
    isQuantized: Boolean
) : TFLiteObjectDetectionRecognizer(context, modelName, modelFile, emptyList(), key1, key2, inputSize, isQuantized)
