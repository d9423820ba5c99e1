/*
 * Runs camera frames and single bitmaps through on-device recognition. Each analyzed ImageProxy is
 * converted from YUV to an ARGB bitmap, which then goes to the enabled detections: food voting
 * (object detection plus HNN/KNN classification), plain object detection, classification, logo,
 * barcode, and OCR with nutrition facts. Model work runs as jobs on recognitionQueue and OCR runs
 * on ocrQueue; results go to listeners through mainThreadHandler, or to an AggregateHelper that
 * gathers the food-detection reports. The counter resourcesAnalyzingImage tracks the jobs still
 * running for a frame, so the bitmap and ImageProxy are released only after the last one finishes,
 * and new frames are dropped until then. One of the initialize methods must run before any
 * detection because modelHolder is lateinit, and setFrameSize must run before frames are analyzed
 * so that the transform matrices exist.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

import ai.jalbevan.passiosdk.core.authentication.LicenseConfiguration
import ai.jalbevan.passiosdk.core.camera.JalbevanCameraProxy
import ai.jalbevan.passiosdk.core.config.JalbevanMode
import ai.jalbevan.passiosdk.core.config.JalbevanStatus
import ai.jalbevan.passiosdk.core.os.ProcessingQueue
import ai.jalbevan.passiosdk.core.utils.BitmapUtil
import ai.jalbevan.passiosdk.core.utils.DimenUtil
import ai.jalbevan.passiosdk.core.utils.ImageUtils
import ai.jalbevan.passiosdk.core.utils.JalbevanLog
import ai.jalbevan.passiosdk.passiofood.BarcodeCandidate
import ai.jalbevan.passiosdk.passiofood.BarcodeDetectionListener
import ai.jalbevan.passiosdk.passiofood.ClassificationCandidate
import ai.jalbevan.passiosdk.passiofood.ClassificationListener
import ai.jalbevan.passiosdk.passiofood.DebugCandidate
import ai.jalbevan.passiosdk.passiofood.FoodCandidates
import ai.jalbevan.passiosdk.passiofood.FoodDetectionConfiguration
import ai.jalbevan.passiosdk.passiofood.FoodRecognitionListener
import ai.jalbevan.passiosdk.passiofood.OCRListener
import ai.jalbevan.passiosdk.passiofood.ObjectDetectionCandidate
import ai.jalbevan.passiosdk.passiofood.ObjectDetectionListener
import ai.jalbevan.passiosdk.passiofood.JalbevanSDK
import ai.jalbevan.passiosdk.passiofood.JalbevanSDKImpl
import ai.jalbevan.passiosdk.passiofood.data.DBHelper
import ai.jalbevan.passiosdk.passiofood.file.JalbevanFoodFileManager
import ai.jalbevan.passiosdk.passiofood.nutritionfacts.NutritionFactsReader
import ai.jalbevan.passiosdk.passiofood.nutritionfacts.JalbevanNutritionFacts
import ai.jalbevan.passiosdk.passiofood.time.VotingFrameAveraging
import ai.jalbevan.passiosdk.passiofood.utils.AggregateHelper
import ai.jalbevan.passiosdk.passiofood.voting.BiggerBoundingBoxStrategy
import ai.jalbevan.passiosdk.passiofood.voting.HNNKNNVotingLayer
import ai.jalbevan.passiosdk.passiofood.voting.HigherConfidenceStrategy
import ai.jalbevan.passiosdk.passiofood.voting.ObjectDetectionStrategy
import ai.jalbevan.passiosdk.passiofood.voting.SmallerBoundingBoxStrategy
import ai.jalbevan.passiosdk.passiofood.voting.VotingLayer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.os.Handler
import android.util.Log

import androidx.camera.core.ImageProxy

import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Acts as the camera listener. analyzeImage is the entry point for live frames; detectFoodIn and
 * the internal run* methods serve bitmaps passed in by callers.
 */
open class JalbevanRecognizer(
    internal val cameraProxy: JalbevanCameraProxy,
    protected val recognitionQueue: ProcessingQueue,
    internal val mainThreadHandler:Handler,
    protected val fileManager: JalbevanFoodFileManager
): JalbevanCameraProxy.JalbevanCameraListener {

    companion object{
        /**
         * Side, in pixels, of the square bitmap the object detector reads. croppedODBitmap is
         * created with TF_LD_API_INPUT_SIZE, which has the same value.
         */
        const val TF_OD_API_INPUT_SIZE = 360
        const val TF_OD_API_IS_QUANTIZED = false

        /**
         * Side, in pixels, of the square input for the HNN classifier. Each crop in runVoting is
         * scaled to this size, and so is croppedClassBitmap.
         */
        const val TF_HNN_API_INPUT_SIZE = 260
        const val TF_HNN_API_IS_QUANTIZED = false

        const val TF_LD_API_INPUT_SIZE = 360
        const val TF_LD_API_IS_QUANTIZED = false
    }

    /**
     * OCR jobs run here instead of on recognitionQueue, so a slow ML Kit text pass does not hold
     * up model jobs. The queue is started in init and shut down in finalize.
     */
    internal val ocrQueue = ProcessingQueue("ocrQueue")

    /**
     * Assigned only by initializeFromAssetModels or initializeFromExternalModels. Reading it
     * before either has run throws UninitializedPropertyAccessException. Its detectors are
     * nullable, and each branch of analyzeImage checks the one it needs.
     */
    internal lateinit var modelHolder:JalbevanModelHolder
    /**
     * Set by onJalbevanStatus or setReady. While false, analyzeImage closes every frame at once
     * and detectFoodIn answers null.
     */
    protected var isReady = AtomicBoolean(false)
    /**
     * Each listener is held in an AtomicReference so that start and stop calls from any thread
     * swap it atomically. Callbacks re-read the reference when results arrive, so a stop made
     * during a frame suppresses that frame's delivery.
     */
    internal var objectDetectionListener = AtomicReference<ObjectDetectionListener>()
    internal var classificationListener = AtomicReference<ClassificationListener>()
    internal var logoDetectionListener = AtomicReference<ObjectDetectionListener>()
    protected var barcodeDetectionListener = AtomicReference<BarcodeDetectionListener>()
    internal var ocrListener = AtomicReference<OCRListener>()
    protected var foodDetectionListener = AtomicReference<FoodRecognitionListener>()

    /**
     * These flags gate the branches of analyzeImage and are written together by startFoodDetection
     * and stopFoodDetection. isFoodEnabled starts true, so voting runs on frames even before any
     * food listener is set; its results then reach no AggregateHelper.
     */
    protected var isFoodEnabled = AtomicBoolean(true)
    protected var isLogoEnabled = AtomicBoolean(false)
    protected var isBarcodeEnabled = AtomicBoolean(false)
    protected var isOCREnabled = AtomicBoolean(false)
    protected var isNutritionFactsEnabled = AtomicBoolean(false)

    /**
     * Holds either null or the single frameAveraging instance. runVoting reads it once per frame
     * to choose between per-frame voting and frame averaging.
     */
    protected var frameAveragingRef = AtomicReference<VotingFrameAveraging?>(null)
    private val frameAveraging = VotingFrameAveraging()

    /**
     * Count of outstanding users of the current frame. analyzeImage sets it to 1, adds one before
     * each detection job it posts, and each job's callback calls tryCloseImage to subtract one.
     * Any value other than zero makes analyzeImage drop new frames.
     */
    protected val resourcesAnalyzingImage = AtomicInteger(0)

    /**
     * Three plane buffers (Y, U, V) that ImageUtils.imageProxyToYUV fills for each frame before
     * the native ARGB conversion.
     */
    protected val yuvBytes: Array<ByteArray?> = DimenUtil.init2DByteArray(3, null)
    internal var frameWidth = 0
    internal var frameHeight = 0
    /**
     * Reallocated for every frame at width times height and wrapped into the bitmap that the
     * detections share.
     */
    protected var rgbBytes: IntArray? = null

    /**
     * Filters overlapping object-detection boxes after the confidence cut. It is replaced through
     * changeBoundingBoxFilter, and null means no filtering.
     */
    protected var objectDetectionStrategy:ObjectDetectionStrategy? = BiggerBoundingBoxStrategy()
    /**
     * Maps from the detector's square input back to frame pixels; it is the inverse of
     * frameToODTransform. setFrameSize builds both matrices.
     */
    private lateinit var ODToFrameTransform: Matrix
    private lateinit var frameToODTransform: Matrix

    /**
     * Reused as the drawing target for every object and logo detection job, so each job overwrites
     * the pixels of the one before it.
     */
    private val croppedODBitmap: Bitmap = Bitmap.createBitmap(TF_LD_API_INPUT_SIZE, TF_LD_API_INPUT_SIZE, Bitmap.Config.ARGB_8888)
    private val croppedClassBitmap: Bitmap = Bitmap.createBitmap(TF_HNN_API_INPUT_SIZE, TF_HNN_API_INPUT_SIZE, Bitmap.Config.ARGB_8888)

    private lateinit var frameToClassTransform: Matrix

    /**
     * Combines one object-detection candidate with its HNN and KNN candidates into a voted
     * candidate. Used in runVoting when frame averaging is off.
     */
    protected val votingLayer: VotingLayer = HNNKNNVotingLayer()
    internal val nutritionFactsReader = NutritionFactsReader()

    init {
        // Loads the native library while the object is constructed. If loading fails, the
        // constructor throws UnsatisfiedLinkError.
        System.loadLibrary("passiolib")
        ocrQueue.start()
    }

    /**
     * Posts a shutdown job to ocrQueue and waits at most 5000 ms for it when the recognizer is
     * garbage-collected.
     */
    protected fun finalize() {
        ocrQueue.postShutdownJob()
        ocrQueue.waitForShutdown(5000L)
    }

    /**
     * Picks the model holder that reads models from assets and stores it before loading, so later
     * detections use it. Returns whatever list initializeModels reports.
     */
    fun initializeFromAssetModels(context: Context, licenseConfiguration: LicenseConfiguration, dbHelper: DBHelper, version: Int): List<String> {
        val modelHolder = JalbevanAssetModelHolder(dbHelper, fileManager)
        this.modelHolder = modelHolder
        return modelHolder.initializeModels(context, licenseConfiguration,version)
    }

    /**
     * Same as initializeFromAssetModels but with the external-file holder, which also accepts a
     * null dbHelper.
     */
    fun initializeFromExternalModels(context: Context, licenseConfiguration: LicenseConfiguration, dbHelper: DBHelper?, version: Int): List<String> {
        val modelHolder = JalbevanExternalModelHolder(dbHelper, fileManager)
        this.modelHolder = modelHolder
        return modelHolder.initializeModels(context, licenseConfiguration,version)
    }

    /**
     * Only IS_READY_FOR_DETECTION enables detection; every other mode turns it off.
     */
    fun onJalbevanStatus(status: JalbevanStatus) {
        isReady.set(status.mode == JalbevanMode.IS_READY_FOR_DETECTION)
    }

    fun setReady(isReady: Boolean) {
        this.isReady.set(isReady)
    }

    /**
     * Frames whose size differs from the one given here are dropped in analyzeImage, so call this
     * whenever the camera resolution or orientation changes.
     */
    fun setFrameSize(frameWidth: Int, frameHeight: Int, orientation:Int) {
        // Runs as a job on recognitionQueue, the same queue as the detection jobs that read these
        // fields and matrices.
        recognitionQueue.postJob {
            this.frameWidth = frameWidth
            this.frameHeight = frameHeight
            // Maps frame pixels into the 360x360 detector input, taking the orientation into
            // account.
            this.frameToODTransform =
                ImageUtils.getTransformationMatrix(
                    frameWidth, frameHeight,
                    TF_LD_API_INPUT_SIZE, TF_LD_API_INPUT_SIZE,
                    orientation, false
                )
            this.frameToClassTransform =
                ImageUtils.getTransformationMatrix(
                    frameWidth, frameHeight,
                    TF_HNN_API_INPUT_SIZE, TF_HNN_API_INPUT_SIZE,
                    orientation, false
                )
            // The inverse transform is what runObjectDetection and runLogoDetection use to move
            // detected boxes back into frame pixels.
            this.ODToFrameTransform = Matrix()
            frameToODTransform.invert(ODToFrameTransform)
        }
    }

    /**
     * Detects a RecognitionResult from Android's Bitmap (ARGB8888) and returns it via callback
     * @param bitmap source Bitmap
     * @param detectionConfig allows to override the default FoodDetectionConfiguration setup. If you pass `null`, the default configuration will apply.
     * @param onDetectionCompleted - callback for obtaining FoodCandidates from FoodDetection. `null` means that the detection was unsuccessful
     */
    fun detectFoodIn(
        bitmap: Bitmap,
        detectionConfig: FoodDetectionConfiguration?,
        onDetectionCompleted: (FoodCandidates?) -> Unit
    ) {
        // When not ready, the callback runs at once on the caller's thread with null, and nothing
        // is queued.
        if (!isReady.get()) {
            onDetectionCompleted(null)
            return
        }
        // FoodDetectionRunnable receives this recognizer and performs the detection on
        // recognitionQueue.
        recognitionQueue.postJob(FoodDetectionRunnable(this, bitmap, detectionConfig, onDetectionCompleted))
    }


    /**
     * Draws the image through frameToClassTransform into the shared croppedClassBitmap and
     * classifies it. The detector returns a pair, and only its first element, the HNN candidate,
     * is passed on as a one-element list.
     */
    protected fun runHNNDetection(
        image: Bitmap,
        onDetectionResult: (List<ClassificationCandidate>) -> Unit
    ) {

        recognitionQueue.postJob {
            Canvas(croppedClassBitmap).drawBitmap(image, frameToClassTransform, null)
            val results = modelHolder.hnnDetector!!.recognizeImage(croppedClassBitmap)
            onDetectionResult(listOf(results.first))
        }
    }

    /**
     * Draws the image into croppedODBitmap and runs the logo detector. The optional matrices
     * replace the transforms from setFrameSize for callers whose image does not match the camera
     * frame.
     */
    internal fun runLogoDetection(
        image: Bitmap,
        frameToODMatrix: Matrix? = null,
        odToFrameMatrix: Matrix? = null,
        onLogoDetectionResult: (List<ObjectDetectionCandidate>) -> Unit
    ) {
        recognitionQueue.postJob {
            val canvas = Canvas(croppedODBitmap)
            // If frameToODMatrix is null, frameToODTransform must already have been set by
            // setFrameSize.
            canvas.drawBitmap(image, frameToODMatrix ?: frameToODTransform, null)
            val logos = modelHolder.logoDetector!!.recognizeImage(croppedODBitmap)
            // Candidates below JalbevanSDK.minimumConfidence() are dropped. mapRect rewrites the
            // boundingBox of each kept candidate in place, from detector space to frame space.
            onLogoDetectionResult(logos.filter {
                val viable = it.confidence >= JalbevanSDK.minimumConfidence()
                if(viable) {
                    // map the bounding box from detector space back to frame space
                    (odToFrameMatrix ?: ODToFrameTransform).mapRect(it.boundingBox)
                }
                viable
            })
        }
    }

    /**
     * Hands the image to the ML Kit barcode scanner. On success or failure onResult is called
     * once, with the barcodes or with an empty list, on whichever thread ML Kit uses for its task
     * listeners.
     */
    private fun runBarcodeDetection(
        inputImage: InputImage,
        onResult: (barcodes: List<Barcode>) -> Unit
    ) {
        modelHolder.barcodeDetector!!.process(inputImage)
            .addOnSuccessListener { barcodes -> // Task completed successfully
                onResult(barcodes)
            }
            .addOnFailureListener { // Task failed with an exception
                onResult(emptyList())
            }
    }

    /**
     * Wraps the camera's media image with its rotation and scans it on recognitionQueue. Any
     * exception, including a null image from the !!, is logged and reported as an empty list.
     */
    protected fun runBarcodeDetection(
        imageProxy: ImageProxy,
        onResult: (barcodes: List<Barcode>) -> Unit
    ) {
        recognitionQueue.postJob {
            try {
                val inputImage = InputImage.fromMediaImage(
                    imageProxy.image!!, imageProxy.imageInfo.rotationDegrees
                )
                runBarcodeDetection(inputImage, onResult)
            } catch (ex: Exception) {
                Log.e(JalbevanSDKImpl::class.java.simpleName, ex.message.toString())
                onResult(emptyList())
            }
        }
    }

    /**
     * The bitmap is passed with rotation 0. Only IllegalStateException is caught here, unlike the
     * ImageProxy overload, which catches every Exception.
     */
    internal fun runBarcodeDetection(
        bitmap: Bitmap,
        onResult: (barcodes: List<Barcode>) -> Unit
    ) {
        recognitionQueue.postJob {
            try {
                val inputImage = InputImage.fromBitmap(bitmap, 0)
                runBarcodeDetection(inputImage, onResult)
            } catch (ex: IllegalStateException) {
                Log.e(JalbevanSDKImpl::class.java.simpleName, ex.message.toString())
                onResult(emptyList())
            }
        }
    }

    /**
     * Detector boxes come out in the 360x360 input space. Each box kept by the confidence cut is
     * mapped in place back to frame pixels. The result then goes through objectDetectionStrategy,
     * if one is set, before onDetectionResult.
     */
    protected fun runObjectDetection(
        image: Bitmap,
        frameToODMatrix: Matrix? = null,
        odToFrameMatrix: Matrix? = null,
        onDetectionResult: (List<ObjectDetectionCandidate>) -> Unit
    ) {
        recognitionQueue.postJob {
            val canvas = Canvas(croppedODBitmap)
            // Without custom matrices this depends on setFrameSize having run; otherwise the
            // lateinit read throws.
            canvas.drawBitmap(image, frameToODMatrix ?: frameToODTransform, null)
            var results = modelHolder.objectDetector!!.recognizeImage(croppedODBitmap)
            results = results.filter {
                val viable = it.confidence >= JalbevanSDK.minimumConfidence()
                if(viable) {
                    // map the bounding box from detector space back to frame space
                    (odToFrameMatrix ?: ODToFrameTransform).mapRect(it.boundingBox)
                }
                viable
            }
            var filteredResults: List<ObjectDetectionCandidate>? = null
            // The field is copied into a local val so the null check can smart-cast it, and so one
            // job uses a single strategy even if changeBoundingBoxFilter swaps it later.
            val objectDetectionStrategy = objectDetectionStrategy
            if (objectDetectionStrategy != null) {
                filteredResults = objectDetectionStrategy.process(results)
            }
            // With no strategy set, the confidence-filtered list is returned unchanged.
            filteredResults = filteredResults ?: results
            onDetectionResult(filteredResults)
        }
    }

    /**
     * Food voting. Runs object detection, crops each detected box out of the full image,
     * classifies the crop with the HNN/KNN detector, and votes, or feeds the frame-averaging
     * helper instead. The callback receives one DebugCandidate for each box that produced a voted
     * candidate.
     */
    internal fun runVoting(
        image: Bitmap,
        frameToODMatrix: Matrix? = null,
        odToFrameMatrix: Matrix? = null,
        callback: (List<DebugCandidate>) -> Unit
    ){
        runObjectDetection(image, frameToODMatrix, odToFrameMatrix) {objectDetectionResults ->

            if(objectDetectionResults.isEmpty()){
                // Returns early, so onFrameEnd of the frame-averaging helper is not called for
                // frames without detections.
                callback(listOf())
                return@runObjectDetection
            }

            // Read once so that every box in this frame takes the same path, even if
            // enableFrameAveraging changes the reference in the middle of the frame.
            val frameAvgHelper = frameAveragingRef.get()
            val result = ArrayList<DebugCandidate>(objectDetectionResults.size)
            objectDetectionResults.forEach {
                // The result supplies the pixel region given to createBitmap, so the crop is taken
                // from the full-resolution image and not from the 360x360 detector input.
                val normalizedBB = ImageUtils.normalizeRectF(it.boundingBox, image.width, image.height)
                val croppedBitmap = Bitmap.createBitmap(image, normalizedBB.left, normalizedBB.top, normalizedBB.width(), normalizedBB.height())

                // Every crop, whatever its size, is stretched with filtering to 260x260. A 200x100
                // box, for example, is distorted to a square.
                var scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap, TF_HNN_API_INPUT_SIZE,
                    TF_HNN_API_INPUT_SIZE, true)

                // When the caller supplied its own transform, the crop is treated as already
                // upright. Otherwise it is rotated by the camera's sensor rotation, or 0 if none
                // is reported.
                if(frameToODMatrix == null){
                    // without a custom transform, rotate the crop by the sensor rotation
                    val matrix = Matrix()
                    matrix.postRotate(cameraProxy.getSensorRotation()?.toFloat() ?: 0f)
                    scaledBitmap = Bitmap.createBitmap(scaledBitmap,0, 0, scaledBitmap.width, scaledBitmap.height, matrix, false)
                }

                var hnnDetector = modelHolder.hnnDetector!!

                // A single call returns both candidates: first is the HNN result and second is the
                // KNN result.
                val hnnAndKnnResult = hnnDetector.recognizeImage(scaledBitmap)
                val hnnCandidate = hnnAndKnnResult.first
                val knnCandidate = hnnAndKnnResult.second

                // With averaging on, each box is only recorded in the helper and result stays
                // empty. The helper's onFrameEnd supplies the frame's output below.
                if(frameAvgHelper != null) {
                    JalbevanLog.i(javaClass.simpleName, "Frame averaging on result")
                    frameAvgHelper.onResult(it, hnnCandidate, knnCandidate, scaledBitmap)
                } else {
                    // vote may return null, and the box is then left out of the result.
                    val votedCandidate = votingLayer.vote(it, hnnCandidate, knnCandidate)
                    JalbevanLog.i(javaClass.simpleName, "Voting candidate: $votedCandidate")
                    votedCandidate?.let { candidate ->
                        result.add(DebugCandidate(candidate, it, hnnCandidate, knnCandidate, scaledBitmap))
                    }
                }

            }

            // When averaging is on, the helper's list replaces result. If the helper is absent or
            // returns null, the per-frame result is used.
            val frameAvgResults = frameAvgHelper?.onFrameEnd()
            val finalResult = frameAvgResults ?: result
            JalbevanLog.i(javaClass.simpleName, "Voting result: $result")
            callback(finalResult)
        }

    }

    /**
     * Runs ML Kit text recognition and matches the text against OCR labels. Every exit calls
     * onTextRecognized and onOCRResult once, plus onNutritionFactsDetection when it was requested.
     * Without a matcher, and on empty text or failure, the calls carry an empty or null value with
     * confidence 0.
     */
    private fun runOCR(
        inputImage: InputImage,
        onTextRecognized: (String) -> Unit,
        onOCRResult: (String?, Float) -> Unit,
        runNutritionFactsDetection: Boolean = false,
        onNutritionFactsDetection: (JalbevanNutritionFacts?) -> Unit = {}
    ) {
        val modelHolder = modelHolder
        // Without a KNN matcher nothing is sent to ML Kit at all, even though ocrDetector may
        // exist.
        if (modelHolder.ocrknnMatcher == null) {
            onTextRecognized("")
            onOCRResult(null, 0f)
            if (runNutritionFactsDetection) onNutritionFactsDetection(null)
            return
        }
        // The text is lowercased and all whitespace is removed before matching, so "Corn Flakes\n"
        // becomes "cornflakes".
        modelHolder.ocrDetector!!
            .process(inputImage)
            .addOnSuccessListener { visionText: Text ->
                val ocrText = visionText.text.lowercase().replace("\\s".toRegex(), "")
                if (ocrText.isEmpty()) {
                    onTextRecognized(ocrText)
                    onOCRResult(null, 0f)
                    if (runNutritionFactsDetection) onNutritionFactsDetection(null)
                    return@addOnSuccessListener
                }
                // matchText may return null; the label is then reported as null with confidence 0.
                // Nutrition facts are read from the full Text object and not from the flattened
                // string.
                val ocrKnnResult = this.modelHolder.ocrknnMatcher!!.matchText(ocrText)
                onTextRecognized(ocrText)
                onOCRResult(ocrKnnResult?.first, ocrKnnResult?.second ?: 0f)
                if (runNutritionFactsDetection)
                    onNutritionFactsDetection(nutritionFactsReader.onTextRecognized(visionText))
            }
            .addOnFailureListener {
                onTextRecognized("")
                onOCRResult(null, 0f)
                if (runNutritionFactsDetection) onNutritionFactsDetection(null)
            }
    }

    /**
     * Runs on ocrQueue. Each plane buffer's position is reset to zero first, since analyzeImage
     * reads the same planes on another thread. If an IllegalStateException is caught, only
     * onOCRResult is called, with an empty string and confidence 0.
     */
    protected fun runOCR(
        imageProxy: ImageProxy,
        onTextRecognized: (String) -> Unit,
        onOCRResult: (String?, Float) -> Unit,
        runNutritionFactsDetection: Boolean = false,
        onNutritionFactsDetection: (JalbevanNutritionFacts?) -> Unit = {},
    ) {
        ocrQueue.postJob {
            try {
                imageProxy.planes.forEach {
                    it.buffer.rewind()
                }

                val inputImage = InputImage.fromMediaImage(
                    imageProxy.image!!, imageProxy.imageInfo.rotationDegrees
                )
                runOCR(inputImage, onTextRecognized, onOCRResult, runNutritionFactsDetection, onNutritionFactsDetection)
            } catch (ex: IllegalStateException) {
                Log.e(JalbevanSDKImpl::class.java.simpleName, ex.message.toString())
                onOCRResult("", 0f)
            }
        }
    }

    /**
     * Bitmap variant of the OCR entry point. The bitmap is wrapped with rotation 0 and processed
     * on ocrQueue.
     */
    internal fun runOCR(
        bitmap: Bitmap,
        onTextRecognized: (String) -> Unit,
        onOCRResult: (String?, Float) -> Unit,
        runNutritionFactsDetection: Boolean = false,
        onNutritionFactsDetection: (JalbevanNutritionFacts?) -> Unit = {},
    ) {
        ocrQueue.postJob {
            try {
                val inputImage = InputImage.fromBitmap(bitmap, 0)
                runOCR(inputImage, onTextRecognized, onOCRResult, runNutritionFactsDetection, onNutritionFactsDetection)
            } catch (ex: IllegalStateException) {
                Log.e(JalbevanSDKImpl::class.java.simpleName, ex.message.toString())
                onOCRResult("", 0f)
            }
        }
    }


    /**
     * Per-frame pipeline. Frames are skipped unless the recognizer is ready, the previous frame is
     * fully released, and the size matches setFrameSize. The frame is then converted to ARGB once
     * and fanned out to every enabled detection. Each detection holds a share of
     * resourcesAnalyzingImage until its callback runs.
     */
    override fun analyzeImage(imageProxy: ImageProxy) {

        if (!isReady.get()){
            imageProxy.close()
            return
        }

        // Keeps at most one frame in progress. Frames that arrive while earlier jobs still hold
        // the counter are closed unprocessed.
        if(resourcesAnalyzingImage.get() != 0) {
            imageProxy.close()
            return
        }

        // A frame is dropped when its width or height differs from the size given to
        // setFrameSize.
        if (imageProxy.width != frameWidth ||
            imageProxy.height != frameHeight
        ) {
            imageProxy.close()
            return
        }

        // Listeners and flags are read once here, so one frame sees a consistent set of enabled
        // detections even if start or stop calls happen meanwhile.
        val mImageAnalysisListener = objectDetectionListener.get()
        val mClassListener = classificationListener.get()
        val foodListener = foodDetectionListener.get()
        val foodDetectionEnabled = isFoodEnabled.get()
        val logoDetectionEnabled = isLogoEnabled.get()
        val barcodeDetectionEnabled = isBarcodeEnabled.get()
        val ocrDetectionEnabled = isOCREnabled.get()
        val nutritionFactsDetectionEnabled = isNutritionFactsEnabled.get()

        // The base count of 1 keeps the frame alive while jobs are being posted; the tryCloseImage
        // at the end of this method releases it. Example with food and barcode on: the count goes
        // 1→2→3, then drops to 2 at the end of the method, to 1 after voting, and to 0 after the
        // barcode callback, which releases the frame.
        resourcesAnalyzingImage.set(1)

        rgbBytes = IntArray(imageProxy.width * imageProxy.height)


        val planes = imageProxy.planes
        ImageUtils.imageProxyToYUV(planes, yuvBytes)

        val yRowStride = planes[0].rowStride
        val uvRowStride = planes[1].rowStride
        val uvPixelStride = planes[1].pixelStride

        // Native YUV 4:2:0 to ARGB conversion. The strides are passed because the row and pixel
        // layout of the planes varies by device.
        ImageUtils.convertYUV420ToARGB8888CPP(
            yuvBytes[0]!!,
            yuvBytes[1]!!,
            yuvBytes[2]!!,
            imageProxy.width,
            imageProxy.height,
            yRowStride,
            uvRowStride,
            uvPixelStride,
            rgbBytes!!
        )

        val img = Bitmap.createBitmap(rgbBytes!!, imageProxy.width, imageProxy.height, Bitmap.Config.ARGB_8888)

        // Counts the enabled detections; for example, food plus barcode gives 2. The count goes to
        // the AggregateHelper, and each enabled branch below reports to it, using an empty list or
        // null when the needed detector is missing.
        var aggregateCallback: AggregateHelper? = null
        var numberOfEnabledDetections = 0
        numberOfEnabledDetections += foodDetectionEnabled.toInt()
        numberOfEnabledDetections += logoDetectionEnabled.toInt()
        numberOfEnabledDetections += barcodeDetectionEnabled.toInt()
        numberOfEnabledDetections += ocrDetectionEnabled.toInt()
        numberOfEnabledDetections += nutritionFactsDetectionEnabled.toInt()
        // The AggregateHelper exists only when a food listener is set. It gets a copy rotated by
        // the sensor rotation, made now because img is recycled once the counter reaches zero.
        if(foodListener != null) aggregateCallback = AggregateHelper(BitmapUtil.rotateBitmap(img, cameraProxy.getSensorRotation()?.toFloat() ?: 0f),
            numberOfEnabledDetections, mainThreadHandler, foodDetectionListener)

        if(foodDetectionEnabled) {
            // Food voting needs both the object detector and the HNN detector. Without them the
            // aggregate still gets an empty food report.
            if (modelHolder.objectDetector == null || modelHolder.hnnDetector == null) {
                aggregateCallback?.onFoodCandidates(listOf(), foodListener)
            } else {
                // The counter is raised before the job is posted, so a fast callback cannot bring
                // it to zero while later branches still need img.
                resourcesAnalyzingImage.incrementAndGet()
                runVoting(
                    img,
                    null,
                    null,
                    onVotingResult@{ responses ->
                        //should be called when finished
                        tryCloseImage(imageProxy, img)

                        val finalResponses = ArrayList<DebugCandidate>(responses.size)

                        responses.forEach {
                            // Boxes arrive in frame pixels and are scaled to 0..1 by frame size.
                            // With a 640x480 frame, a box from 160 to 480 horizontally becomes
                            // 0.25 to 0.75.
                            val boundingBoxInFrame = RectF(
                                it.boundingBox.left / frameWidth,
                                it.boundingBox.top / frameHeight,
                                it.boundingBox.right / frameWidth,
                                it.boundingBox.bottom / frameHeight
                            )
                            val objectDetectionCandidate = ObjectDetectionCandidate(
                                it.odCandidate.jalbevanID,
                                it.odCandidate.confidence,
                                boundingBoxInFrame
                            )
                            finalResponses.add(DebugCandidate(it.votedCandidate, objectDetectionCandidate, it.hnnCandidate, it.knnCandidate, it.croppedImage))
                        }

                        aggregateCallback?.onFoodCandidates(finalResponses, foodListener)
                    })
            }
        }

        // Object and classification results are sent only when their listeners are set; no enable
        // flag is involved.
        if(mImageAnalysisListener != null) {
            if(modelHolder.objectDetector != null) {
                resourcesAnalyzingImage.incrementAndGet()
                runObjectDetection(img, null, null, onObjectDetectionResult@{ candidates ->
                    tryCloseImage(imageProxy, img)
                    // Re-read the listener so that a stopObjectDetection made after the frame
                    // began suppresses delivery.
                    val listener = objectDetectionListener.get() ?: return@onObjectDetectionResult
                    val normalized = normalizedToFrame(candidates)
                    mainThreadHandler.post {
                        listener.onObjectDetectionResult(normalized)
                    }
                })
            }
        }

        if(mClassListener != null) {
            if(modelHolder.hnnDetector != null) {
                resourcesAnalyzingImage.incrementAndGet()
                runHNNDetection(img, onClassificationResult@{candidates ->
                    tryCloseImage(imageProxy, img)
                    val listener = classificationListener.get() ?: return@onClassificationResult
                    mainThreadHandler.post {
                        listener.onClassificationResult(candidates)
                    }
                })
            }
        }

        // The logo detector runs only when isLogoEnabled is set through startFoodDetection.
        // startLogoDetection alone just chooses who also receives the results.
        if(logoDetectionEnabled) {
            if(modelHolder.logoDetector == null) {
                aggregateCallback?.onLogoCandidates(listOf(), foodListener)
            } else {
                resourcesAnalyzingImage.incrementAndGet()
                runLogoDetection(img, null, null, onLogoDetectionResult@{ candidates ->
                    //should be called when finished
                    tryCloseImage(imageProxy, img)

                    // Logo boxes are normalized the same way as the other object boxes before
                    // going to the aggregate and the logo listener.
                    val responses = normalizedToFrame(candidates)
                    aggregateCallback?.onLogoCandidates(responses, foodListener)

                    val mLogoListener = logoDetectionListener.get() ?: return@onLogoDetectionResult
                    mainThreadHandler.post {
                        mLogoListener.onObjectDetectionResult(responses)
                    }
                })
            }
        }

        if(barcodeDetectionEnabled) {
            if(modelHolder.barcodeDetector == null) {
                aggregateCallback?.onBarcodeCandidates(listOf(), foodListener)
            } else {
                // The barcode job reads the ImageProxy directly instead of img, so the proxy must
                // stay open until this callback calls tryCloseImage.
                resourcesAnalyzingImage.incrementAndGet()
                runBarcodeDetection(imageProxy, { responses ->
                    val reformatToJalbevanSDKBarcodes = responses
                        .filter { it.boundingBox != null }
                        .map { BarcodeCandidate(it.displayValue!!, RectF(
                            it.boundingBox!!.left.toFloat() / frameHeight,
                            it.boundingBox!!.top.toFloat() / frameWidth,
                            it.boundingBox!!.right.toFloat() / frameHeight,
                            it.boundingBox!!.bottom.toFloat() / frameWidth
                        ))}

                    // Barcodes without a bounding box were dropped above, so only located barcodes
                    // reach the aggregate and the listener.
                    aggregateCallback?.onBarcodeCandidates(reformatToJalbevanSDKBarcodes, foodListener)

                    // The barcode listener is called directly on the thread of the ML Kit
                    // callback, without posting to mainThreadHandler as the other listeners are.
                    barcodeDetectionListener.get()?.onBarcodeResult(reformatToJalbevanSDKBarcodes)

                    //should be called when finished
                    tryCloseImage(imageProxy, img)
                })
            }
        }

        // One OCR pass serves both OCR and nutrition facts. Each result goes to the aggregate only
        // if its own flag is set.
        if (ocrDetectionEnabled || nutritionFactsDetectionEnabled) {
            if (modelHolder.ocrDetector == null) {
                if (ocrDetectionEnabled) aggregateCallback?.onOCRCandidate(null, foodListener)
                if (nutritionFactsDetectionEnabled) aggregateCallback?.onNutritionFacts(null, foodListener)
            } else {
                // The frame is released inside onOCRResult, so every OCR path that reaches
                // onOCRResult also brings the counter down.
                resourcesAnalyzingImage.incrementAndGet()
                runOCR(
                    imageProxy,
                    onTextRecognized = {
                        // recognized text is reported through onOCRResult
                    },
                    onOCRResult = { text, confidence ->
                        if (ocrDetectionEnabled) aggregateCallback?.onOCRCandidate(text, foodListener)

                        tryCloseImage(imageProxy, img)

                        val mOCRListener = ocrListener.get() ?: return@runOCR
                        mainThreadHandler.post {
                            if (text != null) mOCRListener.onOCRResult(text, confidence)
                            else mOCRListener.onOCRResult("", 0f)
                        }
                    },
                    runNutritionFactsDetection = nutritionFactsDetectionEnabled,
                    onNutritionFactsDetection = {nutrition ->
                        aggregateCallback?.onNutritionFacts(nutrition, foodListener)
                    }
                )
            }
        }

        // Releases the base count set at the start. If no job was posted, the count goes from 1 to
        // 0 here and the frame is released at once.
        tryCloseImage(imageProxy, img)
    }

    /**
     * The candidates with their boxes normalized by frame size, as the food candidates' boxes are.
     */
    private fun normalizedToFrame(candidates: List<ObjectDetectionCandidate>) = candidates.map {
        // A box (64, 48, 320, 240) in a 640x480 frame becomes (0.1, 0.1, 0.5, 0.5).
        ObjectDetectionCandidate(it.jalbevanID, it.confidence, RectF(it.boundingBox.left / frameWidth,
            it.boundingBox.top / frameHeight, it.boundingBox.right / frameWidth, it.boundingBox.bottom / frameHeight))
    }

    /**
     * Only the caller whose decrement brings the counter to zero recycles the shared bitmap and
     * closes the proxy. Every earlier caller leaves them open for jobs still running.
     */
    internal fun tryCloseImage(imageProxy: ImageProxy, bitmap: Bitmap) {
        if(resourcesAnalyzingImage.decrementAndGet() == 0) {
            bitmap.recycle()
            imageProxy.close()
        }
    }

    /**
     * Starts a searching for a `ObjectDetection` in a frame source specified by `ImageAnalysisListener`
     * @param objectDetectionListener for obtaining ObjectDetections list with `DetectedCandidate` objects and their bounding boxes
     */

    fun startObjectDetection(objectDetectionListener: ObjectDetectionListener) {
        // The listener alone turns on object detection in analyzeImage, provided the object
        // detector is loaded.
        this.objectDetectionListener.set(objectDetectionListener)
    }

    /**
     * Stops `ObjectDetection` in a frame source specified by `ImageAnalysisListener` and will not fire further `onObjectDetectionResults` callbacks.
     */

    fun stopObjectDetection() {
        this.objectDetectionListener.set(null)
    }

    /**
     * Starts a hierarchical classification in a frame source specified by `ImageAnalysisListener`.
     * @param classificationListener for obtaining `DetectedClassCandidate` results via `onClassificationResult`
     */

    fun startHierarchicalDetection(classificationListener: ClassificationListener) {
        // The listener alone turns on classification in analyzeImage, provided the HNN detector is
        // loaded.
        this.classificationListener.set(classificationListener)
    }

    /**
     * Stops the detection initiated by calling `startHierarchicalDetection` and will not fire `onClassificationResult` callbacks.
     */

    fun stopHierarchicalDetection() {
        this.classificationListener.set(null)
    }

    /**
     * Starts a search for a logo in a frame source specified by `ImageAnalysisListener`.
     * The listener receives the detected logos as `DetectedObject’s` like in `startObjectDetection()`.
     */

    fun startLogoDetection(objectDetectionListener: ObjectDetectionListener) {
        this.logoDetectionListener.set(objectDetectionListener)
    }

    /**
     * Stops the detection initiated by calling `startLogoDetection()` and will not fire any `onObjectDetectionResult` callbacks.
     */

    fun stopLogoDetection() {
        this.logoDetectionListener.set(null)
    }

    /**
     * Starts a search for a UPC labels in a framesource specified by `ImageAnalysisListener`.
     * This will give the UPCs found in a frame together with their bounding boxes.
     */
    fun startBarcodeDetection(barcodeDetectionListener: BarcodeDetectionListener) {
        // Results arrive only while isBarcodeEnabled is true. That flag is set by
        // startFoodDetection, not here.
        this.barcodeDetectionListener.set(barcodeDetectionListener)
    }

    /**
     * Stops the detection initiated by calling `startBarcodeDetection()` and will not fire any `onBarcodeResult` callbacks.
     */
    fun stopBarcodeDetection() {
        this.barcodeDetectionListener.set(null)
    }

    /**
     * Starts a search for a OCR labels in a frame source specified by `ImageAnalysisListener`
     * This will give the matched OCR label and its confidence via `onOCRResult`
     */
    fun startOCR(ocrListener: OCRListener) {
        // Results arrive only while isOCREnabled or isNutritionFactsEnabled is true, as set by
        // startFoodDetection.
        this.ocrListener.set(ocrListener)
    }

    /**
     * Stops the detection initiated by calling `startOCR()` and will not fire any `onOCRResult` callbacks.
     */
    fun stopOCR() {
        this.ocrListener.set(null)
    }

    /**
     * Lets the enable flags be summed, so true gives 1 and false gives 0.
     */
    protected fun Boolean.toInt(): Int {
        return if(this) 1 else 0
    }

    /**
     * Use for change mode of filtering similar bounding boxes.
     * default BiggerBoundingBoxStrategy
     */
    fun changeBoundingBoxFilter(mode: Int?) {
        // The new strategy is set in a job on recognitionQueue. An unknown mode throws inside that
        // job and not in this call.
        recognitionQueue.postJob {
            // Modes: 0 keeps bigger boxes, 1 smaller boxes, 2 higher confidence; null turns off
            // filtering.
            objectDetectionStrategy = when (mode) {
                0 -> BiggerBoundingBoxStrategy()
                1 -> SmallerBoundingBoxStrategy()
                2 -> HigherConfidenceStrategy()
                null -> null
                else -> throw IllegalArgumentException("No known mode for Bounding Box Filer: $mode")
            }
        }
    }

    /**
     * Sets the food listener and all five flags. The flags also gate the logo, barcode and OCR
     * listeners, since those detections run only when their flag is true.
     */
    fun startFoodDetection(foodRecognitionListener: FoodRecognitionListener,
                           foodEnabled:Boolean,
                           logoEnabled:Boolean,
                           barcodeEnabled:Boolean,
                           ocrEnabled:Boolean,
                           nutritionFactsEnabled: Boolean) {
        this.foodDetectionListener.set(foodRecognitionListener)
        this.isFoodEnabled.set(foodEnabled)
        this.isLogoEnabled.set(logoEnabled)
        this.isBarcodeEnabled.set(barcodeEnabled)
        this.isOCREnabled.set(ocrEnabled)
        this.isNutritionFactsEnabled.set(nutritionFactsEnabled)
    }

    /**
     * Clears every flag, so logo, barcode and OCR listeners still set stop getting results as
     * well. isFoodEnabled is now false, unlike its initial value.
     */
    fun stopFoodDetection() {
        this.foodDetectionListener.set(null)
        this.isFoodEnabled.set(false)
        this.isLogoEnabled.set(false)
        this.isBarcodeEnabled.set(false)
        this.isOCREnabled.set(false)
        this.isNutritionFactsEnabled.set(false)
    }

    /**
     * Runs object detection on the whole bitmap at its own size, with no transform into the
     * 360x360 input. The image is rotated first when orientation is not zero.
     */
    protected fun runCropObjectDetection(
        image: Bitmap,
        orientation: Float,
        onDetectionResult: (List<ObjectDetectionCandidate>) -> Unit
    ) {
        recognitionQueue.postJob {
            // The inverse rotation is filled in only when orientation is not zero, and it is
            // applied to boxes only in that case.
            var bmResultMatrix = Matrix()
            val bm: Bitmap
            if (orientation != 0f) {
                var bmMatrix = Matrix()
                bmMatrix.postRotate(orientation)
                bmMatrix.invert(bmResultMatrix)
                bm = Bitmap.createBitmap(image, 0, 0, image.width, image.height, bmMatrix, true)
            } else {
                bm = image
            }

            // Boxes come out in the coordinates of the rotated bitmap. The same confidence cut and
            // strategy filtering as in runObjectDetection follow.
            var results = modelHolder.objectDetector!!.recognizeImage(bm)
            results = results.filter {
                val viable = it.confidence >= JalbevanSDK.minimumConfidence()
                if(viable && orientation != 0f) bmResultMatrix.mapRect(it.boundingBox)
                viable
            }
            var filteredResults: List<ObjectDetectionCandidate>? = null
            val objectDetectionStrategy = objectDetectionStrategy
            if (objectDetectionStrategy != null) {
                filteredResults = objectDetectionStrategy.process(results)
            }
            filteredResults = filteredResults ?: results
            onDetectionResult(filteredResults)
        }
    }

    /**
     * Enabling sets the same VotingFrameAveraging instance every time rather than a new one.
     * Disabling sets null, and runVoting then votes each frame on its own.
     */
    fun enableFrameAveraging(enabled: Boolean) {
        if(enabled)
            frameAveragingRef.set(frameAveraging)
        else
            frameAveragingRef.set(null)

    }

}
