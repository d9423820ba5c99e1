/*
 * Sets up a food recognition SDK and stands in front of it. It checks a developer key, builds a
 * nutrition database and recognizer models from bundled assets or stored files, and passes camera,
 * detection and lookup calls on to a camera proxy, a recognizer and a database helper.
 * Configuration work runs as jobs on one processing queue started at construction, while status
 * and download callbacks are posted to a Handler so listeners run on that handler's thread. A
 * shared JalbevanStatus in an AtomicReference records progress, and database lookups return null
 * or empty results until its mode reaches a ready mode.
 */
package ai.jalbevan.passiosdk.passiofood

import ai.jalbevan.passiosdk.R
import ai.jalbevan.passiosdk.core.authentication.AuthenticationService
import ai.jalbevan.passiosdk.core.authentication.LicenseConfiguration
import ai.jalbevan.passiosdk.core.camera.JalbevanCameraFactory
import ai.jalbevan.passiosdk.core.camera.JalbevanCameraProxy
import ai.jalbevan.passiosdk.core.camera.JalbevanCameraViewProvider
import ai.jalbevan.passiosdk.core.camera.JalbevanCameraXProxy
import ai.jalbevan.passiosdk.core.config.ModelConfiguration
import ai.jalbevan.passiosdk.core.config.JalbevanConfiguration
import ai.jalbevan.passiosdk.core.config.JalbevanMode
import ai.jalbevan.passiosdk.core.config.JalbevanSDKError
import ai.jalbevan.passiosdk.core.config.JalbevanStatus
import ai.jalbevan.passiosdk.core.config.JalbevanStatusListener
import ai.jalbevan.passiosdk.core.download.JalbevanDownloadManager
import ai.jalbevan.passiosdk.core.file.JalbevanFileManager
import ai.jalbevan.passiosdk.core.os.ProcessingQueue
import ai.jalbevan.passiosdk.core.search.SearchUtils
import ai.jalbevan.passiosdk.core.sharedpreferences.CorePreferencesManager
import ai.jalbevan.passiosdk.core.utils.FileUtil
import ai.jalbevan.passiosdk.core.utils.ImageUtils
import ai.jalbevan.passiosdk.core.utils.JalbevanLog
import ai.jalbevan.passiosdk.core.version.ConfigurationListener
import ai.jalbevan.passiosdk.passiofood.config.JalbevanSDKFileConfig
import ai.jalbevan.passiosdk.passiofood.config.jalbevan_nutrition_HNN
import ai.jalbevan.passiosdk.passiofood.data.DBHelper
import ai.jalbevan.passiosdk.passiofood.data.PLACEHOLDER_ICON
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanIDAttributes
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanIDEntityType
import ai.jalbevan.passiosdk.passiofood.file.JalbevanFoodFileManager
import ai.jalbevan.passiosdk.passiofood.recognition.JalbevanCropRecognizer
import ai.jalbevan.passiosdk.passiofood.recognition.JalbevanDynamicRecognizer
import ai.jalbevan.passiosdk.passiofood.recognition.JalbevanRecognizer
import ai.jalbevan.passiosdk.passiofood.upc.UPCService
import ai.jalbevan.passiosdk.passiofood.version.JalbevanVersionManager

import android.content.Context
import android.database.sqlite.SQLiteException
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.util.Size

import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

/**
 * Serves as the public SDK and its debug interface, and also receives download-manager and
 * configuration callbacks about itself.
 */
class JalbevanSDKImpl : JalbevanSDK, JalbevanSDKDebug, JalbevanDownloadManager.JalbevanDownloadListener, ConfigurationListener {

    /**
     * Assigned only in internalConfigure, so reading it before a successful
     * configure(JalbevanConfiguration, ...) throws UninitializedPropertyAccessException.
     */
    internal lateinit var authenticationService: AuthenticationService
    private val sdkFileConfig = JalbevanSDKFileConfig()
    /**
     * Shares sdkFileConfig with the name-to-file-type mapping used in
     * updateJalbevanSDKWithLocalFilesInternal, so stored files and incoming file names resolve to
     * the same types.
     */
    internal val jalbevanFileManager: JalbevanFoodFileManager = JalbevanFoodFileManager(sdkFileConfig)
    /**
     * Reports progress back through onFileDownloaded, onDownloadError and onDownloadComplete on
     * this object; nothing in this class sets it to null, which is what the !! uses rely on.
     */
    private var downloadManager: JalbevanDownloadManager? = JalbevanDownloadManager(jalbevanFileManager, this)
    private var statusListener: JalbevanStatusListener? = null
    internal var downloadListener: JalbevanDownloadListener? = null
    private var upcService: UPCService? = null
    /**
     * Serializes initializeSDKWithAssetModels so two asset initializations cannot replace dbHelper
     * or mutate the shared status at the same time.
     */
    private val lock = Object()
    /**
     * Stays null until one of the initialize methods opens the nutrition database; each of them
     * closes the previous helper before replacing it.
     */
    private var dbHelper: DBHelper? = null
    /**
     * Replaced by the test-aware configure, so code that caches this reference keeps the old
     * proxy.
     */
    internal var cameraProxy: JalbevanCameraProxy
    internal var jalbevanQueue: ProcessingQueue
    internal var mainThreadHandler: Handler
    internal var jalbevanRecognizer: JalbevanRecognizer
    /**
     * The status object held here is often mutated in place rather than replaced, so anyone
     * holding the reference sees those changes.
     */
    private val jalbevanStatusRef: AtomicReference<JalbevanStatus> = AtomicReference(JalbevanStatus())
    internal var licenseConfiguration: LicenseConfiguration? = null
    internal val versionManager = JalbevanVersionManager(jalbevanFileManager, this)
    /**
     * Defaults to a no-op so invoking it before a real completion is assigned does nothing.
     */
    internal var configurationCompletion: (JalbevanStatus) -> Unit = { }
    /**
     * Collects URIs reported by onFileDownloaded; downloadFiles clears it after starting a new
     * request.
     */
    internal var downloadedFiles: MutableList<Uri>
    internal var offlineMode = false
    private var devModeEnabled = false
    private var detectCandidate: Bitmap? = null

    /**
     * Set by each configure path once the key length check passes; reading it before that throws.
     */
    internal lateinit var sharedPreferencesManager: CorePreferencesManager

    init {
        cameraProxy = JalbevanCameraXProxy().also {
            // Starts at 1000 between frames, the same interval that FramesPerSecond.ONE selects in
            // startFoodDetection.
            it.setTimeBetweenFrames(1000)
        }
        // Started immediately so jobs posted by any configure overload run without further setup.
        jalbevanQueue = ProcessingQueue("Jalbevan").also { it.start() }
        // A no-argument Handler binds to the Looper of the constructing thread, so the instance
        // must be built on a thread with a Looper, and listener callbacks run on that thread.
        mainThreadHandler = Handler()
        // Default recognizer bound to the initial camera proxy; the test-aware configure swaps
        // both.
        jalbevanRecognizer = JalbevanRecognizer(cameraProxy, jalbevanQueue, mainThreadHandler, jalbevanFileManager)
        downloadedFiles = mutableListOf()
    }

    /**
     * Publishes IS_BEING_CONFIGURED before any checks, so even a key that fails in
     * internalConfigure briefly shows this mode before the error status replaces it.
     */
    override fun configure(jalbevanConfiguration: JalbevanConfiguration, onComplete: (JalbevanStatus) -> Unit) {
        // Mutates the object already held in jalbevanStatusRef instead of a copy, then republishes
        // it so the listener is notified.
        var jalbevanStatus = jalbevanStatusRef.get()

        // Must be set before internalConfigure, because the AuthenticationService built there and
        // any later UPCService read offlineMode.
        this.offlineMode = jalbevanConfiguration.offlineMode

        JalbevanLog.setupMode(jalbevanConfiguration.debugMode)
        JalbevanLog.d(JalbevanSDKImpl::class.java.simpleName, String.format("Configure: %s", jalbevanConfiguration.toString()))
        jalbevanStatus.mode = JalbevanMode.IS_BEING_CONFIGURED
        updateJalbevanStatus(jalbevanStatus)
        internalConfigure(
            jalbevanConfiguration.appContext, jalbevanConfiguration.key,
            jalbevanConfiguration.localFiles, jalbevanConfiguration.customURL, jalbevanConfiguration.sdkDownloadsModels, onComplete
        )
    }

    /**
     * Rejects any key whose length is not exactly 42 by calling onSDKError synchronously on the
     * caller's thread and posting nothing; a valid key runs ConfigureRunnable on the processing
     * queue.
     */
    override fun configure(context: Context, developerKey: String, onSDKError: (String) -> Unit, onSDKReady: () -> Unit) {
        // Fixes the log mode for this overload, whereas the configuration-object overload takes it
        // from debugMode.
        JalbevanLog.setupMode(-333)

        if (developerKey.length != 42) {
            JalbevanLog.e(this::class.java.simpleName, "Your key is not valid. Please contact support@sdk-vendor.example to renew your key")
            onSDKError("Your key is not valid. Please contact support@sdk-vendor.example to renew your key")
            return
        }
        this.sharedPreferencesManager = CorePreferencesManager(context)
        jalbevanQueue.postJob(ConfigureRunnable(this, context, developerKey, onSDKReady, onSDKError))
    }

    /**
     * Same key check as the simpler overload, but it also chooses a camera proxy from withTest and
     * runs ConfigureLogRunnable; this overload does not change the log mode.
     */
    override fun configure(context: Context, developerKey: String, withTest: String?, onSDKError: (String) -> Unit, onSDKReady: () -> Unit) {
        if (developerKey.length != 42) {
            onSDKError("Your key is not valid. Please contact support@sdk-vendor.example to renew your key")
            return
        }
        this.sharedPreferencesManager = CorePreferencesManager(context)
        // startCamera wires whichever proxy and recognizer are current, so swapping them after the
        // camera has started leaves the running camera attached to the old pair.
        cameraProxy = JalbevanCameraFactory.createJalbevanCameraProxy(withTest)
        // Rebuilt around the new proxy, because the previous recognizer still holds the replaced
        // one.
        jalbevanRecognizer = JalbevanDynamicRecognizer(cameraProxy, jalbevanQueue, mainThreadHandler, jalbevanFileManager)
        jalbevanQueue.postJob(ConfigureLogRunnable(this, context, developerKey, onSDKReady, onSDKError))
    }

    /**
     * Both modes are set in the initialize methods below only after dbHelper has been assigned,
     * which is what the dbHelper!! calls in the lookups depend on.
     */
    private fun isDBReady(): Boolean {
        return (jalbevanStatusRef.get().mode == JalbevanMode.IS_READY_FOR_DETECTION ||
                jalbevanStatusRef.get().mode == JalbevanMode.IS_READY_FOR_NUTRITION)
    }

    private fun internalConfigure(
        context: Context, developerKey: String,
        withFiles: List<Uri>?, withUrl: String?, autoUpdate: Boolean, onComplete: (JalbevanStatus) -> Unit
    ) {
        // An invalid key publishes an error status with the localized message and calls onComplete
        // on the caller's thread; no queue job is posted and the download manager is not started.
        if (developerKey.length != 42) {
            val error = JalbevanSDKError.KEY_NOT_VALID
            val message = context.getString(R.string.key_not_valid_message)
            val jalbevanStatus: JalbevanStatus = JalbevanStatus.error(error, message)
            updateJalbevanStatus(jalbevanStatus)
            JalbevanLog.e(JalbevanSDKImpl::class.java.simpleName, "Developer key not valid")
            onComplete(jalbevanStatus)
            return
        }
        this.sharedPreferencesManager = CorePreferencesManager(context)
        this.authenticationService = AuthenticationService(context, offlineMode)
        // Started before the configuration job is queued, so the manager is active by the time the
        // job runs.
        downloadManager!!.onStart()
        // All remaining setup, including use of withFiles, withUrl and autoUpdate, happens on the
        // processing queue, so this method returns before configuration finishes.
        jalbevanQueue.postJob(InternalConfigureRunnable(this, developerKey, autoUpdate, onComplete, context, withUrl, withFiles))
    }

    override fun isSDKReady(): Boolean {
        // Returns false in IS_READY_FOR_NUTRITION, even though name and attribute lookups already
        // work in that mode.
        return jalbevanStatusRef.get().mode == JalbevanMode.IS_READY_FOR_DETECTION
    }

    override fun shutDownJalbevanSDK() {
        // Stops downloads after the interface's default shutdown; the processing queue is shut
        // down only in finalize.
        super.shutDownJalbevanSDK()
        downloadManager?.onStop()
    }

    override fun startFoodDetection(foodRecognitionListener: FoodRecognitionListener, detectionConfig: FoodDetectionConfiguration) {
        JalbevanLog.d(this::class.java.simpleName, "Start food detection - $detectionConfig")

        // ONE maps to 1000, TWO to 500 and MAX to 0; any other value leaves the current interval
        // unchanged.
        when (detectionConfig.framesPerSecond) {
            JalbevanSDK.FramesPerSecond.ONE -> runFrameEvery(1000)
            JalbevanSDK.FramesPerSecond.TWO -> runFrameEvery(500)
            JalbevanSDK.FramesPerSecond.MAX -> runFrameEvery(0)
            else -> {}
        }
        jalbevanRecognizer.startFoodDetection(
            foodRecognitionListener, detectionConfig.detectVisual, detectionConfig.detectLogos, detectionConfig.detectBarcodes,
            detectionConfig.detectOCR, detectionConfig.detectNutritionFacts
        )
    }

    override fun stopFoodDetection() {
        jalbevanRecognizer.stopFoodDetection()
    }

    override fun enableFrameAveraging(enabled: Boolean) {
        jalbevanRecognizer.enableFrameAveraging(enabled)
    }

    override fun setCurrentVersion(version: Int) {
        // Writes the companion VERSION, which every instance shares and which sets the expected
        // model file names, the only accepted local file version and the version sent with
        // downloads.
        VERSION = version
    }

    override fun setDevMode(enabled: Boolean) {
        // Passed to every barcode and OCR code lookup made through upcService.
        this.devModeEnabled = enabled
    }

    override fun startCropObjectDetection(objectDetectionListener: ObjectDetectionListener) {
        // These calls do nothing unless the configured recognizer is a JalbevanCropRecognizer.
        val cropRecognizer = jalbevanRecognizer as? JalbevanCropRecognizer
        cropRecognizer?.startCropObjectDetection(objectDetectionListener)
    }

    override fun stopCropObjectDetection() {
        val cropRecognizer = jalbevanRecognizer as? JalbevanCropRecognizer
        cropRecognizer?.stopCropObjectDetection()
    }

    override fun stopCropObjectDetectionWithVoting() {
        val cropRecognizer = jalbevanRecognizer as? JalbevanCropRecognizer
        cropRecognizer?.stopCropObjectDetection()
    }

    override fun runFrameEvery(timeForAnalysis: Long) {
        // Posted to the camera thread, so the interval is changed on the proxy's own thread and
        // not on the caller's.
        cameraProxy.runOnCameraThread(Runnable {
            cameraProxy.setTimeBetweenFrames(timeForAnalysis)
        })
    }

    override fun getFrameSize(): Size {
        return cameraProxy.getFrameSize()
    }

    override fun startCamera(jalbevanCameraViewProvider: JalbevanCameraViewProvider, displayRotation: Int, tapToFocus: Boolean) {
        JalbevanLog.d(this::class.java.simpleName, "Start camera")
        // The current recognizer becomes the camera listener, so frames reach it once the camera
        // starts.
        cameraProxy.setCameraListener(jalbevanRecognizer)
        cameraProxy.setCameraViewProvider(jalbevanCameraViewProvider)

        // View.post defers the start to the preview view's UI thread message queue, so the camera
        // starts only after this call returns.
        jalbevanCameraViewProvider.requestPreviewView().post(CameraStartRunnable(this, displayRotation, tapToFocus))
    }

    override fun enableFlashlight(enabled: Boolean) {
        cameraProxy.enableFlashlight(enabled)
    }

    override fun startObjectDetection(objectDetectionListener: ObjectDetectionListener) {
        jalbevanRecognizer.startObjectDetection(objectDetectionListener)
    }

    override fun stopObjectDetection() {
        jalbevanRecognizer.stopObjectDetection()
    }

    override fun startHierarchicalDetection(classificationListener: ClassificationListener) {
        jalbevanRecognizer.startHierarchicalDetection(classificationListener)
    }

    override fun stopHierarchicalDetection() {
        jalbevanRecognizer.stopHierarchicalDetection()
    }

    override fun startLogoDetection(objectDetectionListener: ObjectDetectionListener) {
        jalbevanRecognizer.startLogoDetection(objectDetectionListener)
    }

    override fun stopLogoDetection() {
        jalbevanRecognizer.stopLogoDetection()
    }

    override fun startBarcodeDetection(barcodeDetectionListener: BarcodeDetectionListener) {
        jalbevanRecognizer.startBarcodeDetection(barcodeDetectionListener)
    }

    override fun stopBarcodeDetection() {
        jalbevanRecognizer.stopBarcodeDetection()
    }

    override fun startOCR(ocrListener: OCRListener) {
        jalbevanRecognizer.startOCR(ocrListener)
    }

    override fun stopOCR() {
        jalbevanRecognizer.stopOCR()
    }

    override fun detectFoodIn(bitmap: Bitmap, foodDetectionConfiguration: FoodDetectionConfiguration?, onDetectionCompleted: (FoodCandidates?) -> Unit) {
        jalbevanRecognizer.detectFoodIn(bitmap, foodDetectionConfiguration, onDetectionCompleted)
    }

    override fun lookupImageFor(context: Context, jalbevanID: String): Drawable? {
        // Uses the image name from the database attributes when there is one; when the database is
        // not ready or the ID is unknown, the placeholder icon is loaded instead.
        lookupJalbevanAttributesFor(jalbevanID)?.imageName?.let {
            return lookupImageForFilename(context, it)
        }
        return FileUtil.loadDrawableFromAssets(context.assets, FOOD_IMAGE_DIRECTORY + PLACEHOLDER_ICON)
    }

    override fun lookupImageForFilename(context: Context, imageName: String): Drawable? {
        var drawable: Drawable? = null
        try {
            // Asset paths are FOOD_IMAGE_DIRECTORY followed by the name, for example foodIcons/
            // plus the stored image name.
            drawable = FileUtil.loadDrawableFromAssets(context.assets, FOOD_IMAGE_DIRECTORY + imageName)
        } catch (exception: IOException) {
        }
        return drawable
    }

    override fun lookupNameFor(jalbevanID: String): String? {
        if (isDBReady().not()) return null
        return dbHelper!!.getNameFor(jalbevanID)
    }

    override fun lookupJalbevanAttributesFor(jalbevanID: String): JalbevanIDAttributes? {
        if (isDBReady().not()) return null
        return dbHelper!!.getJalbevanIDAttributesFor(jalbevanID)
    }

    override fun lookupJalbevanAttributesForName(name: String): JalbevanIDAttributes? {
        if (isDBReady().not()) return null
        // The name is lowercased with the default locale before lookup, so callers may pass any
        // casing.
        return dbHelper!!.getJalbevanIDAttributesForName(name.lowercase(Locale.getDefault()))
    }

    override fun lookupJalbevanIDFor(name: String): String? {
        if (isDBReady().not()) return null
        return dbHelper!!.lookupJalbevanIDFor(name);
    }

    /**
     * Parents come first and then children, so parents [a] and children [b, c] give [a, b, c]; if
     * neither is present the result is null rather than an empty list.
     */
    override fun lookupAlternativesFor(jalbevanID: String): List<String>? {
        if (isDBReady().not()) return null
        val alternativesForJalbevanID = mutableListOf<String>()
        val jalbevanIDAttributes = lookupJalbevanAttributesFor(jalbevanID)

        jalbevanIDAttributes?.parentsJalbevanIDs?.let {
            alternativesForJalbevanID.addAll(it)
        }

        jalbevanIDAttributes?.childrenJalbevanIDs?.let {
            alternativesForJalbevanID.addAll(it)
        }

        return if (alternativesForJalbevanID.isNotEmpty()) alternativesForJalbevanID else null
    }

    /**
     * Direct children are added first, then each child's own descendants in order, so if A has
     * children B and C and B has child D, the result is [B, C, D].
     */
    override fun lookupAllDescendantsFor(jalbevanID: String): List<String>? {
        if (isDBReady().not()) return null
        val simpleDescendants = mutableListOf<String>()

        dbHelper!!.getChildren(jalbevanID)?.let { jalbevanIDAttributes ->

            simpleDescendants.addAll(jalbevanIDAttributes.map { it.jalbevanID })

            jalbevanIDAttributes.forEach { attributes ->
                lookupAllDescendantsFor(attributes.jalbevanID)?.let {
                    simpleDescendants.addAll(it)
                }
            }
        }

        // When the database is ready but the ID has no children, this is an empty list, not null.
        return simpleDescendants
    }

    override fun lookupAllSiblingsFor(jalbevanID: String): List<String>? {
        if (isDBReady().not()) return null
        // Null when the ID has no attributes or no siblings list.
        return dbHelper!!.getJalbevanIDAttributesFor(jalbevanID)?.siblings?.map { it.jalbevanID }
    }

    override fun lookupParentFor(jalbevanID: String): String? {
        if (isDBReady().not()) return null
        // Only the first listed parent is returned, even if there are several.
        return dbHelper!!.getJalbevanIDAttributesFor(jalbevanID)?.parents?.firstOrNull()?.jalbevanID
    }

    override fun lookupAllFoodItemsInDatabase(): List<String> {
        if (isDBReady().not()) return emptyList()
        return dbHelper!!.sqlGetAllFoodItems()
    }

    override fun lookupAllJalbevanIDs(): Map<String, String> {
        if (isDBReady().not()) return emptyMap()
        return dbHelper!!.sqlGetAllJalbevanIDs()
    }

    override fun lookupAllVisuallyRecognizableFoodItems(): List<String> {
        if (isDBReady().not()) return emptyList()
        return dbHelper!!.sqlGetAllVisuallyRecognizableFoodNames()
    }

    override fun searchForFood(byText: String): List<String> {
        if (isDBReady().not()) return emptyList()
        // Candidate names come from the database for the query text and are then passed with that
        // text to SearchUtils.searchFor; having no candidates gives an empty list.
        dbHelper?.getFoodNames(byText)?.let {
            if (it.isNotEmpty()) {
                return SearchUtils.searchFor(byText, it)
            }
        }
        return emptyList()
    }

    private fun getModelConfiguration(context: Context): ModelConfiguration? {
        // Used only as a presence check before local model files are accepted.
        return jalbevanFileManager.getStoredConfiguration(context)
    }

    override fun fetchJalbevanIDAttributesForBarcode(barcode: String, onAttributesFetched: (JalbevanIDAttributes?) -> Unit) {
        // With no upcService, which is created only when the barcode module is licensed, the
        // callback runs at once on the caller's thread with null.
        upcService?.getJalbevanIDAttributesFor(barcode, JalbevanIDEntityType.barcode, devModeEnabled, onAttributesFetched) ?: onAttributesFetched(null)
    }

    override fun fetchJalbevanIDAttributesForOCRCode(ocrcode: String, onAttributesFetched: (JalbevanIDAttributes?) -> Unit) {
        upcService?.getJalbevanIDAttributesFor(ocrcode, JalbevanIDEntityType.ocrcode, devModeEnabled, onAttributesFetched) ?: onAttributesFetched(null)
    }

    /**
     * Maps each URI to a success flag and a message. A valid file is copied into the CACHE_TEMP
     * staging area, from which initializeSDKWithExternalModels later moves it into place. A
     * successful copy adds no entry for that URI, so isSuccessful treats it as a success.
     */
    private fun updateJalbevanSDKWithLocalFilesInternal(context: Context, uris: List<Uri>): MutableMap<Uri, Pair<Boolean, String>> {
        val mapUpdatePristineFilesStatus = mutableMapOf<Uri, Pair<Boolean, String>>()
        for (uri in uris) {
            // A URI with no path cannot become a File, so it is recorded as failed and skipped.
            if (uri.path == null) {
                mapUpdatePristineFilesStatus[uri] = false to "Invalid uri: " + uri
                continue
            }

            // takeIf makes a missing file fall through to the final run block, which records it as
            // not existing.
            File(uri.path!!).takeIf { it.exists() }?.apply {
                // Both a missing license configuration and a missing stored model configuration
                // produce the same failure message.
                licenseConfiguration?.let {
                    getModelConfiguration(context)?.let {
                        val newFileNameInfo = name.split(".")
                        // The name must split into exactly three dot-separated parts; for example
                        // foo.5.passiosecure gives [foo, 5, passiosecure].
                        if (newFileNameInfo.size == 3) {
                            val newFileVersion = name.split(".")[1]
                            // The middle part must equal VERSION as text, so in the example above
                            // the file is accepted only when VERSION is 5.
                            if (newFileVersion == VERSION.toString()) {
                                val currentFileName = newFileNameInfo[0]
                                // The first part selects which file type this model replaces.
                                val currentFile = sdkFileConfig.nameToSDKFileType(currentFileName)
                                val existingFile = jalbevanFileManager.getStoredFile(context, currentFile)
                                // The version of the stored file is taken from the second
                                // dot-separated part of its name; when no file is stored this is
                                // null and the run branch below copies the new file.
                                val existingFileVersion = existingFile?.name?.split(".")?.get(1)
                                existingFileVersion?.let {
                                    if (newFileVersion == existingFileVersion) {
                                        // A stored file of the same version counts as a success,
                                        // and nothing is copied.
                                        mapUpdatePristineFilesStatus[uri] = true to "Model already present"
                                    } else {
                                        // Needs to update
                                        if (FileUtil.copyFileToCache(context, this, JalbevanFileManager.CACHE_TEMP) == null) {
                                            mapUpdatePristineFilesStatus[uri] = false to "Could not copy the model to Jalbevan Cache"
                                        }
                                    }
                                } ?: run {
                                    // There is no file present, to be copied from cache
                                    if (FileUtil.copyFileToCache(context, this, JalbevanFileManager.CACHE_TEMP) == null) {
                                        mapUpdatePristineFilesStatus[uri] = false to "Could not copy the model to Jalbevan Cache"
                                    }
                                }

                            } else {
                                mapUpdatePristineFilesStatus[uri] = false to "Ony accepted file version is $VERSION"
                            }
                        } else {
                            mapUpdatePristineFilesStatus[uri] = false to "Jalbevan file not valid: " + uri.path
                        }
                    } ?: run {
                        mapUpdatePristineFilesStatus[uri] = false to "No Jalbevan configuration present. Did you call configure()?"
                    }
                } ?: run {
                    mapUpdatePristineFilesStatus[uri] = false to "No Jalbevan configuration present. Did you call configure()?"
                }
            } ?: run {
                mapUpdatePristineFilesStatus[uri] = false to "File does not exists: " + uri.path
            }
        }
        return mapUpdatePristineFilesStatus
    }

    override fun changeBoundingBoxFilter(mode: Int?) {
        // Null is passed through unchanged to the recognizer.
        jalbevanRecognizer.changeBoundingBoxFilter(mode)
    }

    override fun setDownloadListener(downloadListener: JalbevanDownloadListener?) {
        this.downloadListener = downloadListener
    }

    override fun setStatusListener(statusListener: JalbevanStatusListener?) {
        this.statusListener = statusListener
    }

    override fun boundingBoxToViewTransform(boundingBox: RectF, viewWidth: Int, viewHeight: Int, displayAngle: Int, barcode: Boolean): RectF {
        val transformated: RectF
        // Barcode boxes are normalized with x scaled by the frame height and y by the frame width,
        // so for a 640×480 frame a left of 0.5 becomes 240; the result is then mapped to the view
        // with no rotation.
        if (barcode) {
            val bitmapRectF = RectF(
                boundingBox.left * cameraProxy.getFrameSize().height,
                boundingBox.top * cameraProxy.getFrameSize().width,
                boundingBox.right * cameraProxy.getFrameSize().height,
                boundingBox.bottom * cameraProxy.getFrameSize().width
            )

            val imageToViewTransform = ImageUtils.getTransformationMatrix(
                cameraProxy.getFrameSize().height,
                cameraProxy.getFrameSize().width,
                viewWidth,
                viewHeight,
                0,
                false
            )
            transformated = RectF()
            imageToViewTransform.mapRect(transformated, bitmapRectF)
        } else {
            // The source size is 1×1 and the destination is the frame size, so this step scales
            // the normalized box up to frame pixels.
            val imageToViewTransform = ImageUtils.getTransformationMatrix(
                1,
                1,
                cameraProxy.getFrameSize().width,
                cameraProxy.getFrameSize().height,
                0,
                false
            )

            val normalizedRect = RectF()
            imageToViewTransform.mapRect(normalizedRect, boundingBox)

            val cropToViewTransform = ImageUtils.getTransformationMatrix(
                cameraProxy.getFrameSize().width, cameraProxy.getFrameSize().height, viewWidth, viewHeight, (cameraProxy.getSensorRotation() ?: 0) - displayAngle, false
            )
            transformated = RectF()
            cropToViewTransform.mapRect(transformated, normalizedRect)
        }
        return transformated
    }

    /**
     * Returns true for an empty map, and false as soon as any entry is marked failed.
     */
    private fun isSuccessful(list: MutableMap<Uri, Pair<Boolean, String>>): Boolean {
        list.forEach {
            if (!it.value.first) {
                return false
            }
        }
        return true
    }

    /**
     * Builds one line per failed entry and drops the final newline, so two failures give two lines
     * joined by a single newline; the result is empty when nothing failed.
     */
    private fun getErrorMessage(list: MutableMap<Uri, Pair<Boolean, String>>): String {
        var consolidatedErrorMessage = ""
        list.forEach {
            if (!it.value.first) {
                consolidatedErrorMessage += "File ${it.key} update unsuccessful, errorMessage: ${it.value.second}\n"
            }
        }
        // Remove the last \n in string
        if (consolidatedErrorMessage.isNotEmpty()) {
            return consolidatedErrorMessage.substring(0, consolidatedErrorMessage.length - 1)
        }
        return consolidatedErrorMessage
    }

    /**
     * Loads the nutrition database from stored files, creates the barcode service if licensed, and
     * initializes the recognizer from stored models. The returned status is a new object; only the
     * nutrition-ready step is published here, so a detection-ready result reaches the listener
     * only if the caller publishes it.
     */
    override fun initializeSDKWithExternalModels(context: Context, licenseConfiguration: LicenseConfiguration, version: Int): JalbevanStatus {
        val jalbevanStatus = JalbevanStatus()
        val errorFiles = mutableListOf<String>()
        var versionNumber = VERSION

        // Staged models are moved into place before any stored file is read, so the files picked
        // up below include those staged by updateJalbevanSDKWithLocalFilesInternal.
        jalbevanFileManager.copyFromTempToJalbevanWithPrune(context)

        // A version of 0 means the current VERSION is used.
        if (version != 0) {
            versionNumber = version
        }

        val mode = jalbevan_nutrition_HNN
        val nutrition = jalbevanFileManager.getStoredFile(context, mode)
        if (nutrition == null) {
            // The missing name uses versionNumber, so asking for an older version reports that
            // version's file name.
            val file = mode.name + "." + versionNumber + ".passiosecure"
            JalbevanLog.e(this::class.java.simpleName, "$file file doesn't exist")
            errorFiles.add(file)
        } else {
            val bytes = FileUtil.loadFileFromSystem(nutrition)

            dbHelper?.close()
            // The decrypted database uses the application context and the two keys from the
            // license configuration, and it replaces any earlier helper, which was closed just
            // before.
            dbHelper = DBHelper(
                context.applicationContext,
                DB_NAME,
                versionNumber,
                bytes,
                licenseConfiguration.configurationsFile.key1,
                licenseConfiguration.configurationsFile.key2
            )
            jalbevanStatus.mode = JalbevanMode.IS_READY_FOR_NUTRITION
            updateJalbevanStatus(jalbevanStatus)
        }

        if (licenseConfiguration.modules.barcode) {
            upcService = UPCService(context, offlineMode)
        }

        // If the nutrition file was missing, dbHelper is whatever an earlier call left, which may
        // be null.
        val errorList = jalbevanRecognizer.initializeFromExternalModels(context, licenseConfiguration, dbHelper, versionNumber)
        // errorFiles is empty only when the nutrition file was found, so IS_READY_FOR_DETECTION is
        // never set without a dbHelper, nor while a model failed to load.
        if (errorFiles.isEmpty() && errorList.isEmpty()) {
            jalbevanStatus.mode = JalbevanMode.IS_READY_FOR_DETECTION
            // activeModels records the version only when everything loaded; on any failure it is
            // set to null.
            jalbevanStatus.activeModels = versionNumber
        } else {
            errorFiles.addAll(errorList)
            jalbevanStatus.activeModels = null
        }
        val fileTypes = jalbevanFileManager.getAvailableFileTypes(licenseConfiguration)
        val expectedFileNames = fileTypes.map { it.name + "." + VERSION + ".passiosecure" }
        // When an older version was loaded, every licensed file at the current VERSION is listed
        // as missing, even if the older files loaded; with version 3 and VERSION 5, all names end
        // in .5.passiosecure.
        if (versionNumber < VERSION) {
            jalbevanStatus.missingFiles = expectedFileNames
        } else {
            if (errorFiles.isNotEmpty()) {
                jalbevanStatus.missingFiles = errorFiles
            }
        }
        return jalbevanStatus
    }

    override fun downloadFiles(context: Context, url: String?, files: List<String>) {
        // The list is copied so later changes by the caller do not affect the request, and the
        // current VERSION is sent with it.
        downloadManager!!.downloadFiles(context, url, VERSION, ArrayList(files))
        // Cleared after the request starts, so it gathers only this request's results while
        // callbacks arrive after this point.
        downloadedFiles.clear()
    }

    override fun onFileDownloaded(fileUri: Uri, filesDownloaded: Int, filesToDownload: Int) {
        // Added on the thread that delivers the callback, before the listener is notified.
        downloadedFiles.add(fileUri)
        mainThreadHandler.post {
            // The listener gets the remaining count, so file 2 of 5 reports 3 remaining.
            downloadListener?.onCompletedDownloadingFile(fileUri, filesToDownload - filesDownloaded)
        }
    }

    override fun onDownloadError(errorMessage: String) {
        mainThreadHandler.post { downloadListener?.onDownloadError(errorMessage) }
    }

    override fun onDownloadComplete() {
        // Completion work is moved onto the processing queue, so it runs in order with
        // configuration jobs instead of on the download thread.
        jalbevanQueue.postJob(DownloadCompleteRunnable(this))
    }

    /**
     * Builds the database from the asset whose name carries the given version, then initializes
     * the recognizer from asset models. IOException or SQLiteException while opening produces a
     * published failure status; any other exception is rethrown, and the lock is released when it
     * leaves the synchronized block.
     */
    override fun initializeSDKWithAssetModels(context: Context, licenseConfiguration: LicenseConfiguration, version: Int): JalbevanStatus {
        var jalbevanStatus: JalbevanStatus
        // The status changes below are made to the object already held in jalbevanStatusRef. Readers
        // such as isDBReady see them right away, but the listener is only told on the failure
        // path.
        synchronized(lock) {
            jalbevanStatus = jalbevanStatusRef.get()

            val fileTypes = jalbevanFileManager.getAvailableFileTypes(licenseConfiguration)
            // These names always use VERSION, not the requested version, so they describe what the
            // current release expects.
            val expectedFileNames = fileTypes.map { it.name + "." + VERSION + ".passiosecure" }

            try {
                context.assets.open(jalbevan_nutrition_HNN.name + "." + version + ".passiosecure").run {
                    val buffer = readBytes()
                    // The stream is closed once its bytes are read, before the database helper is
                    // built from the buffer.
                    close()
                    dbHelper?.close()
                    dbHelper = DBHelper(context, DB_NAME, version, buffer, licenseConfiguration.configurationsFile.key1, licenseConfiguration.configurationsFile.key2)
                }
            } catch (e: Exception) {
                when (e) {
                    is IOException, is SQLiteException -> {
                        jalbevanStatus.mode = JalbevanMode.FAILED_TO_CONFIGURE
                        jalbevanStatus.error = JalbevanSDKError.MODELS_NOT_VALID
                        jalbevanStatus.debugMessage = "Could not load database from asset file " + jalbevan_nutrition_HNN.name + "." + version + ".passiosecure"
                        jalbevanStatus.missingFiles = expectedFileNames
                        updateJalbevanStatus(jalbevanStatus)
                        return jalbevanStatus
                    }
                    else -> throw e
                }
            }

            jalbevanStatus.mode = JalbevanMode.IS_READY_FOR_NUTRITION

            if (licenseConfiguration.modules.barcode) {
                upcService = UPCService(context, offlineMode)
            }

            // Safe to unwrap here because the try block either assigned dbHelper or left the
            // method.
            val nutrition = dbHelper!!
            val errorModels = jalbevanRecognizer.initializeFromAssetModels(context, licenseConfiguration, nutrition, version)
            if (errorModels.isEmpty()) {
                jalbevanStatus.mode = JalbevanMode.IS_READY_FOR_DETECTION
                jalbevanStatus.activeModels = version
            } else {
                // A model failure overrides the nutrition-ready mode set above, so lookups gated
                // by isDBReady stop working even though the database was opened.
                jalbevanStatus.mode = JalbevanMode.FAILED_TO_CONFIGURE
                jalbevanStatus.error = JalbevanSDKError.MODELS_NOT_VALID
                jalbevanStatus.activeModels = null
            }
            // Same missing-file rule as in initializeSDKWithExternalModels: an older requested
            // version lists every current file, and otherwise only the models that failed.
            if (version < VERSION) {
                jalbevanStatus.missingFiles = expectedFileNames
            } else {
                if (errorModels.isNotEmpty()) {
                    jalbevanStatus.missingFiles = errorModels
                }
            }
        }

        return jalbevanStatus
    }

    internal fun updateJalbevanStatus(newStatus: JalbevanStatus) {
        // The reference changes at once on the caller's thread, while the listener runs later on
        // the handler's thread with this same object, so in-place changes made after this call are
        // visible to it.
        jalbevanStatusRef.set(newStatus)
        mainThreadHandler.post {
            statusListener?.onJalbevanStatusChanged(newStatus)
        }
    }

    /**
     * Runs on the garbage collector's finalizer thread: it stops downloads, queues a shutdown job
     * after any pending jobs and waits for the queue with a bound of 2000.
     */
    protected fun finalize() {
        downloadManager?.onStop()
        jalbevanQueue.postShutdownJob()
        jalbevanQueue.waitForShutdown(2000)
    }

    companion object {
        private const val TAG = "JalbevanSDK"
        /**
         * Database name passed to every DBHelper this class creates.
         */
        private const val DB_NAME = "jalbevan_nutrition.sqlite"
        /**
         * Asset folder prefix shared by image lookups and the placeholder icon.
         */
        const val FOOD_IMAGE_DIRECTORY = "foodIcons/"

        /**
         * Mutable and shared by every instance; setCurrentVersion changes it, and expected file
         * names, local file checks and download requests all read it.
         */
        var VERSION = 20211004
    }
}
