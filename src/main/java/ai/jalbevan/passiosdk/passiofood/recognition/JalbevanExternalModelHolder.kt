/*
 * Loads the recognition models that the license allows from stored files, and sets the detector
 * fields inherited from JalbevanModelHolder. For each file type granted by the license,
 * initializeModels queues one task, and it queues one more for barcodes when the barcode module is
 * on. All tasks run one after another on a single worker thread, and the caller blocks until they
 * finish. Each task returns null on success or its model key on failure, so the returned list
 * names only the models that failed. The executor is shut down at the end of the first call, so an
 * instance can initialize only once.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

import ai.jalbevan.passiosdk.core.authentication.LicenseConfiguration
import ai.jalbevan.passiosdk.core.ocr.OCRKNNMatcher
import ai.jalbevan.passiosdk.core.os.JalbevanThreadFactory
import ai.jalbevan.passiosdk.core.utils.JalbevanLog
import ai.jalbevan.passiosdk.passiofood.config.jalbevan_FoodNet_HNN
import ai.jalbevan.passiosdk.passiofood.config.jalbevan_FoodNet_SSD_HNN
import ai.jalbevan.passiosdk.passiofood.config.jalbevan_LogoNet_SSD
import ai.jalbevan.passiosdk.passiofood.config.jalbevan_nutrition_HNN
import ai.jalbevan.passiosdk.passiofood.config.jalbevan_ocr_vectorize
import ai.jalbevan.passiosdk.passiofood.data.DBHelper
import ai.jalbevan.passiosdk.passiofood.file.JalbevanFoodFileManager
import ai.jalbevan.passiosdk.passiofood.recognition.JalbevanRecognizer.Companion.TF_HNN_API_INPUT_SIZE
import ai.jalbevan.passiosdk.passiofood.recognition.JalbevanRecognizer.Companion.TF_HNN_API_IS_QUANTIZED
import ai.jalbevan.passiosdk.passiofood.recognition.JalbevanRecognizer.Companion.TF_LD_API_INPUT_SIZE
import ai.jalbevan.passiosdk.passiofood.recognition.JalbevanRecognizer.Companion.TF_LD_API_IS_QUANTIZED
import ai.jalbevan.passiosdk.passiofood.recognition.JalbevanRecognizer.Companion.TF_OD_API_INPUT_SIZE
import ai.jalbevan.passiosdk.passiofood.recognition.JalbevanRecognizer.Companion.TF_OD_API_IS_QUANTIZED
import ai.jalbevan.passiosdk.passiofood.tflite.TFLiteHNNKNNDetector
import ai.jalbevan.passiosdk.passiofood.tflite.TFLiteObjectDetectionRecognizer
import ai.jalbevan.passiosdk.passiofood.tflite.TFLiteObjectDetector

import android.content.Context
import android.util.Size

import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.text.TextRecognition

import java.util.concurrent.Callable
import java.util.concurrent.Executors

class JalbevanExternalModelHolder(
    dbHelper: DBHelper?,
    fileManager: JalbevanFoodFileManager
) : JalbevanModelHolder(dbHelper, fileManager) {

    /**
     * With a single thread the tasks never overlap, so the shared detector fields are assigned one
     * at a time, in the order the tasks were queued.
     */
    private val executor = Executors.newSingleThreadExecutor(JalbevanThreadFactory())
    /**
     * Holds the queued tasks, not futures; each task yields null on success or its model key on
     * failure.
     */
    private val initializationFutures = mutableListOf<Callable<String?>>()

    /**
     * Blocks the calling thread until every queued task has finished, then returns the failure
     * keys; an empty list means every queued model loaded.
     */
    override fun initializeModels(
        context: Context,
        licenseConfiguration: LicenseConfiguration,
        version: Int
    ): List<String> {
        // Only file types granted by the license get a task; a granted type that none of the
        // branches below match adds nothing.
        val availableFileTypes = fileManager.getAvailableFileTypes(licenseConfiguration)
        for (fileType in availableFileTypes) {
            if (fileType == jalbevan_FoodNet_SSD_HNN) {
                initializationFutures.add(Callable<String?> {
                    // The key only labels log lines and the failure list; with version 4 it reads
                    // "<name>.4.passiosecure".
                    val key = "${jalbevan_FoodNet_SSD_HNN.name}.$version.passiosecure"
                    JalbevanLog.i(TAG, "Initializing $key")
                    // A null database helper counts as a failure here because the labels come from
                    // it; the OCR branch below does not check it.
                    if (dbHelper == null) {
                        JalbevanLog.e(TAG, "Database helper is null")
                        key
                    } else {
                        val storedFile =
                            fileManager.getStoredFile(context, jalbevan_FoodNet_SSD_HNN)
                        if (storedFile == null) {
                            JalbevanLog.e(TAG, "$key file doesn't exist")
                            key
                        } else {
                            dbHelper.labelsForSSD
                            // The model is read from the stored file with the two keys from the
                            // license configuration, at a square input of TF_OD_API_INPUT_SIZE on
                            // each side.
                            objectDetector = TFLiteObjectDetector(
                                context,
                                null,
                                storedFile,
                                licenseConfiguration.configurationsFile.key1,
                                licenseConfiguration.configurationsFile.key2,
                                Size(TF_OD_API_INPUT_SIZE, TF_OD_API_INPUT_SIZE),
                                TF_OD_API_IS_QUANTIZED
                            )
                            // Null tells the collector that this model loaded.
                            null
                        }
                    }
                })
            } else if (fileType == jalbevan_FoodNet_HNN) {
                initializationFutures.add(Callable<String?> {
                    val key = "${jalbevan_FoodNet_HNN.name}.$version.passiosecure"
                    JalbevanLog.i(TAG, "Initializing $key")
                    if (dbHelper == null) {
                        JalbevanLog.e(TAG, "Database helper is null")
                        key
                    } else {
                        val storedFile =
                            fileManager.getStoredFile(context, jalbevan_FoodNet_HNN)
                        if (storedFile == null) {
                            JalbevanLog.e(TAG, "$key file doesn't exist")
                            key
                        } else {
                            // Labels are read from the database before the detector is built, and
                            // are passed in along with the same two license keys.
                            val hnnLabels = dbHelper.labelsForHNN
                            hnnDetector = TFLiteHNNKNNDetector(
                                context,
                                null,
                                storedFile,
                                hnnLabels,
                                licenseConfiguration.configurationsFile.key1,
                                licenseConfiguration.configurationsFile.key2,
                                Size(TF_HNN_API_INPUT_SIZE, TF_HNN_API_INPUT_SIZE),
                                TF_HNN_API_IS_QUANTIZED,
                                0
                            )
                            null
                        }
                    }
                })
            } else if (fileType == jalbevan_LogoNet_SSD) {
                initializationFutures.add(Callable<String?> {
                    val key = "${jalbevan_LogoNet_SSD.name}.$version.passiosecure"
                    JalbevanLog.i(TAG, "Initializing $key")
                    if (dbHelper == null) {
                        JalbevanLog.e(TAG, "Database helper is null")
                        key
                    } else {
                        val storedFile =
                            fileManager.getStoredFile(context, jalbevan_LogoNet_SSD)
                        if (storedFile == null) {
                            JalbevanLog.e(TAG, "$key file doesn't exist")
                            key
                        } else {
                            val logoLabels =
                                dbHelper.labelsForLogo
                            // The logo detector takes its labels from the database and uses its
                            // own input size and quantization settings.
                            logoDetector = TFLiteObjectDetectionRecognizer(
                                context,
                                null,
                                storedFile,
                                logoLabels,
                                licenseConfiguration.configurationsFile.key1,
                                licenseConfiguration.configurationsFile.key2,
                                Size(TF_LD_API_INPUT_SIZE, TF_LD_API_INPUT_SIZE),
                                TF_LD_API_IS_QUANTIZED
                            )
                            null
                        }
                    }
                })
            } else if (fileType == jalbevan_ocr_vectorize) {
                initializationFutures.add(Callable<String?> {
                    val key = "${jalbevan_ocr_vectorize.name}.$version.passiosecure"
                    JalbevanLog.i(TAG, "Initializing $key")
                    val storedFile =
                        fileManager.getStoredFile(context, jalbevan_ocr_vectorize)
                    if (storedFile == null) {
                        JalbevanLog.e(TAG, "$key file doesn't exist")
                        key
                    } else {
                        // The ML Kit text client is set before the matcher is checked.
                        ocrDetector = TextRecognition.getClient()
                        ocrknnMatcher = OCRKNNMatcher(
                            storedFile,
                            licenseConfiguration.configurationsFile.key1,
                            licenseConfiguration.configurationsFile.key2
                        )
                        // A matcher that failed to initialize is dropped and listed among the
                        // failures by its key; ocrDetector stays set.
                        if (!ocrknnMatcher!!.isInitialized()) {
                            ocrknnMatcher = null
                            key
                        } else {
                            // The minimum OCR character size is 7% of the screen height in pixels;
                            // a 2400-pixel-high display gives 168.
                            minOCRCharSize =
                                context.resources.displayMetrics.heightPixels * 0.07f
                            null
                        }
                    }
                })
            } else if (fileType == jalbevan_nutrition_HNN) {
                // nothing to initialize for this model
            }
        }
        // Barcode scanning needs no stored file, so it is queued whenever the license enables the
        // module, whatever file types are available.
        if (licenseConfiguration.modules.barcode) {
            initializationFutures.add(Callable<String?> {
                // EAN-13, EAN-8, UPC-E, UPC-A
                val options = BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(
                        Barcode.FORMAT_EAN_13,
                        Barcode.FORMAT_EAN_8,
                        Barcode.FORMAT_UPC_E,
                        Barcode.FORMAT_UPC_A
                    )
                    .build()
                // Restricting the client to the four retail formats means other symbologies are
                // not reported.
                barcodeDetector = BarcodeScanning.getClient(options)
                null
            })
        }
        // invokeAll returns futures in the same order as the tasks, each already complete.
        val futures = executor.invokeAll(initializationFutures)
        // After shutdown the executor accepts no new work, so a second call on this instance would
        // have its tasks rejected.
        executor.shutdown()
        // If a task threw, get rethrows it wrapped in ExecutionException, ending the whole call
        // instead of adding a key. With a missing FoodNet_HNN file and barcodes off, the result is
        // just that model's key.
        return futures.filter { it.get() != null }.map { it.get()!! }
    }

    companion object {
        private val TAG = JalbevanAssetModelHolder::class.java.simpleName
    }
}
