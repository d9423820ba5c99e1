/*
 * Loads the recognition models that a license allows from app assets and reports which ones
 * failed. initializeModels turns each available file type into a Callable that builds one detector
 * into a holder field. It can also queue a barcode scanner task. It then runs the whole batch on
 * one background thread and blocks until every task has finished. Each task returns its model file
 * name when loading failed and null otherwise, so the caller gets only the failed names, while
 * assetCatch turns a missing asset into a null detector instead of an exception.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

import ai.jalbevan.passiosdk.core.authentication.LicenseConfiguration
import ai.jalbevan.passiosdk.core.ocr.OCRKNNMatcher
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
import android.util.Log
import android.util.Size

import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.text.TextRecognition

import java.io.FileNotFoundException
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * The detector fields assigned below (objectDetector, hnnDetector, logoDetector, ocrDetector,
 * ocrknnMatcher, barcodeDetector, minOCRCharSize) are inherited from JalbevanModelHolder and are
 * filled only when initializeModels runs.
 */
internal class JalbevanAssetModelHolder(
    dbHelper: DBHelper,
    fileManager: JalbevanFoodFileManager
) : JalbevanModelHolder(dbHelper, fileManager) {

    /**
     * With a single thread, the queued tasks run one after another in the order they were added,
     * never concurrently, so all detector fields are written from that one thread.
     */
    private val executor = Executors.newSingleThreadExecutor()

    // Each task returns the model file name when its initialization failed, null otherwise
    private val initializationFutures = arrayListOf<Callable<String?>>()

    /**
     * Blocks the caller until every queued task has run and returns the failed file names in task
     * order. For example, a missing logo asset with version 3 gives a result holding only
     * jalbevan_LogoNet_SSD.3.passiosecure, and an empty list means every queued model loaded.
     * Exceptions other than FileNotFoundException thrown inside a task come back out of get()
     * wrapped in ExecutionException.
     */
    override fun initializeModels(
        context: Context,
        licenseConfiguration: LicenseConfiguration,
        version: Int
    ): List<String> {
        // Only file types made available by the license are considered, and the when has no else
        // branch, so any other type queues nothing.
        for (fileType in (fileManager.getAvailableFileTypes(licenseConfiguration))) {
            when (fileType) {
                jalbevan_FoodNet_SSD_HNN -> {
                    // The lambda is only queued here and nothing loads until invokeAll runs it, so
                    // context, version and licenseConfiguration are captured and used later on the
                    // executor thread.
                    initializationFutures.add {
                        JalbevanLog.i(JalbevanAssetModelHolder::class.java.simpleName, "Initializing jalbevan_FoodNet_SSD_HNN.${version}.passiosecure")
                        val modelFileName = "${jalbevan_FoodNet_SSD_HNN.name}.${version}.passiosecure"

                        // Model names follow the pattern "<name>.<version>.passiosecure", so
                        // version 3 gives jalbevan_FoodNet_SSD_HNN.3.passiosecure, and a missing
                        // asset leaves objectDetector null.
                        objectDetector = assetCatch(modelFileName) {
                            TFLiteObjectDetector(context, modelFileName, null,
                                licenseConfiguration.configurationsFile.key1,
                                licenseConfiguration.configurationsFile.key2,
                                Size(TF_OD_API_INPUT_SIZE, TF_OD_API_INPUT_SIZE),
                                TF_OD_API_IS_QUANTIZED)
                        }

                        // Success is judged by the field that assetCatch just assigned, so a null
                        // from a missing asset becomes this task's failure result.
                        if (objectDetector != null) {
                            JalbevanLog.i(JalbevanAssetModelHolder::class.java.simpleName, "jalbevan_FoodNet_SSD_HNN.${version}.passiosecure init success")
                        } else {
                            JalbevanLog.e(JalbevanAssetModelHolder::class.java.simpleName, "jalbevan_FoodNet_SSD_HNN.${version}.passiosecure init failed")
                            return@add modelFileName
                        }
                        return@add null
                    }
                }
                jalbevan_FoodNet_HNN -> {
                    initializationFutures.add {
                        JalbevanLog.i(JalbevanAssetModelHolder::class.java.simpleName, "Initializing jalbevan_FoodNet_HNN.${version}.passiosecure")
                        // Labels are read from the database inside the task, on the executor
                        // thread. The !! throws if dbHelper is null, and that exception surfaces
                        // through get() in initializeModels.
                        val labels = dbHelper!!.labelsForHNN
                        val modelFileName = "${jalbevan_FoodNet_HNN.name}.${version}.passiosecure"
                        hnnDetector = assetCatch(modelFileName) {
                            TFLiteHNNKNNDetector(context, modelFileName, null,
                                labels,
                                licenseConfiguration.configurationsFile.key1,
                                licenseConfiguration.configurationsFile.key2,
                                Size(TF_HNN_API_INPUT_SIZE, TF_HNN_API_INPUT_SIZE),
                                TF_HNN_API_IS_QUANTIZED,
                                0)
                        }
                        if (hnnDetector != null) {
                            JalbevanLog.i(JalbevanAssetModelHolder::class.java.simpleName, "jalbevan_FoodNet_HNN.${version}.passiosecure init success")
                        } else {
                            JalbevanLog.e(JalbevanAssetModelHolder::class.java.simpleName, "jalbevan_FoodNet_HNN.${version}.passiosecure init failed")
                            return@add modelFileName
                        }
                        return@add null
                    }
                }
                jalbevan_LogoNet_SSD -> {
                    initializationFutures.add {
                        JalbevanLog.i(JalbevanAssetModelHolder::class.java.simpleName, "Initializing jalbevan_LogoNet_SSD.${version}.passiosecure")
                        val labels = dbHelper!!.labelsForLogo
                        val modelFileName = "${jalbevan_LogoNet_SSD.name}.${version}.passiosecure"
                        logoDetector = assetCatch(modelFileName) {
                            TFLiteObjectDetectionRecognizer(context,
                                modelFileName, null, labels,
                                licenseConfiguration.configurationsFile.key1,
                                licenseConfiguration.configurationsFile.key2,
                                Size(TF_LD_API_INPUT_SIZE, TF_LD_API_INPUT_SIZE),
                                TF_LD_API_IS_QUANTIZED)
                        }
                        if (logoDetector != null) {
                            JalbevanLog.i(JalbevanAssetModelHolder::class.java.simpleName, "jalbevan_LogoNet_SSD.${version}.passiosecure init success")
                        } else {
                            JalbevanLog.e(JalbevanAssetModelHolder::class.java.simpleName, "jalbevan_LogoNet_SSD.${version}.passiosecure init failed")
                            return@add modelFileName
                        }
                        return@add null
                    }
                }
                // No task is queued for this type, so its name never appears among the returned
                // failures.
                jalbevan_nutrition_HNN -> {
                    // Not loaded from assets
                }
                jalbevan_ocr_vectorize -> {
                    initializationFutures.add {
                        val modelFileName = "${jalbevan_ocr_vectorize.name}.${version}.passiosecure"
                        JalbevanLog.i(JalbevanAssetModelHolder::class.java.simpleName, "Initializing $modelFileName")
                        // The text recognizer client is assigned before the matcher loads, so it
                        // stays set even when this task reports failure.
                        ocrDetector = TextRecognition.getClient()
                        ocrknnMatcher = assetCatch(modelFileName) {
                            OCRKNNMatcher(context.assets,
                                modelFileName,
                                licenseConfiguration.configurationsFile.key1,
                                licenseConfiguration.configurationsFile.key2)
                        }
                        if (ocrknnMatcher == null) {
                            JalbevanLog.e(JalbevanAssetModelHolder::class.java.simpleName, "$modelFileName init failed")
                            return@add modelFileName
                        }
                        // The value comes from the screen height: a 2400 pixel tall display gives
                        // 2400 * 0.07 = 168.0. It is set only after the matcher has loaded and
                        // before its initialization check, so it stays set even when that check
                        // fails.
                        minOCRCharSize = context.resources.displayMetrics.heightPixels * 0.07f
                        // A matcher that loaded but is not initialized is dropped and reported as
                        // failed.
                        if (ocrknnMatcher!!.isInitialized()) {
                            JalbevanLog.i(JalbevanAssetModelHolder::class.java.simpleName, "$modelFileName init success")
                        } else {
                            ocrknnMatcher = null
                            return@add modelFileName
                        }
                        return@add null
                    }
                }
            }
        }
        // The barcode task is queued after all model tasks, so it runs last, and since it always
        // returns null it never counts as a failure.
        if (licenseConfiguration.modules.barcode) {
            initializationFutures.add {
                // EAN-13, EAN-8, UPC-E, UPC-A
                val options =
                    BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(
                            Barcode.FORMAT_EAN_13,
                            Barcode.FORMAT_EAN_8,
                            Barcode.FORMAT_UPC_E,
                            Barcode.FORMAT_UPC_A
                        ).build()
                barcodeDetector = BarcodeScanning.getClient(options)
                return@add null
            }
        }
        // invokeAll returns only after every task has completed, and its futures come back in the
        // same order as the list.
        val executed = executor.invokeAll(initializationFutures)
        // After shutdown the executor accepts no new tasks, and the batch above has already
        // finished.
        executor.shutdown()
        // Each get() returns at once because every future is already done, and the non-null
        // results are exactly the failed model file names.
        return executed.filter { it.get() != null }.map { it.get()!! }
    }

    /**
     * Only FileNotFoundException becomes a logged null. Any other exception from initBlock passes
     * on to the caller, and a block that itself returns null looks the same as a missing asset.
     */
    fun <T> assetCatch(name: String, initBlock: () -> T): T? {
        return try {
            initBlock()
        } catch (e: FileNotFoundException) {
            Log.e(JalbevanAssetModelHolder::class.java.simpleName, "Asset $name not found!")
            return null
        }
    }

}
