/*
 * Base holder for the barcode, food, logo and OCR recognizers that a subclass creates in
 * initializeModels. Anyone can read the fields, but only subclasses can assign them. Each field
 * stays null until its model has loaded.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

import ai.jalbevan.passiosdk.core.authentication.LicenseConfiguration
import ai.jalbevan.passiosdk.core.ocr.OCRKNNMatcher
import ai.jalbevan.passiosdk.core.tflite.TFLiteRecognizer
import ai.jalbevan.passiosdk.passiofood.ClassificationCandidate
import ai.jalbevan.passiosdk.passiofood.ObjectDetectionCandidate
import ai.jalbevan.passiosdk.passiofood.data.DBHelper
import ai.jalbevan.passiosdk.passiofood.file.JalbevanFoodFileManager
import ai.jalbevan.passiosdk.passiofood.tflite.TFLiteObjectDetectionRecognizer

import android.content.Context

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.text.TextRecognizer

abstract class JalbevanModelHolder(
    protected val dbHelper: DBHelper?,
    protected val fileManager: JalbevanFoodFileManager
) {
    var barcodeDetector: BarcodeScanner? = null
        protected set
    var hnnDetector: TFLiteRecognizer<Pair<ClassificationCandidate, ClassificationCandidate>>? = null
        protected set
    var logoDetector: TFLiteObjectDetectionRecognizer? = null
        protected set
    /**
     * A size in pixels, set only together with a working OCR matcher; it stays null while OCR is
     * not loaded.
     */
    var minOCRCharSize: Float? = null
        protected set
    var objectDetector: TFLiteRecognizer<List<ObjectDetectionCandidate>>? = null
        protected set
    var ocrDetector: TextRecognizer? = null
        protected set
    var ocrknnMatcher: OCRKNNMatcher? = null
        protected set

    /**
     * Returns the keys of the models that failed to load; an empty list means none failed.
     */
    abstract fun initializeModels(
        context: Context,
        licenseConfiguration: LicenseConfiguration,
        version: Int
    ): List<String>
}
