package ai.jalbevan.passiosdk.passiofood

import ai.jalbevan.passiosdk.core.camera.JalbevanCameraViewProvider
import ai.jalbevan.passiosdk.core.config.JalbevanConfiguration
import ai.jalbevan.passiosdk.core.config.JalbevanStatus
import ai.jalbevan.passiosdk.core.config.JalbevanStatusListener
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanIDAttributes
import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.graphics.drawable.Drawable
import java.io.IOException

/**
 * File-private, so only code in this file can read it.
 */
private const val MINIMUM_CONFIDENCE_TF_OD_API = 0.33f

/**
 * [JalbevanSDK] is the main singleton instance to interact with all the Jalbevan SDK functions.
 */
interface JalbevanSDK {

    /**
     * Declaration order fixes each constant's ordinal, so reordering changes the ordinal values of
     * these constants.
     */
    enum class FramesPerSecond {
        ONE,
        TWO,
        MAX
    }

    /**
     * Configures JalbevanSDK with the given [JalbevanConfiguration]
     *
     * @param jalbevanConfiguration configuration of [JalbevanSDK]
     * @param onComplete callback that indicates various status updates of [JalbevanSDK]
     */
    fun configure(jalbevanConfiguration: JalbevanConfiguration, onComplete: (JalbevanStatus) -> Unit)

    /**
     * Searches food list for given text
     * @param byText search string
     * @return A List of jalbevanID's
     */
    fun searchForFood(byText: String): List<String>

    /**
     * Lookup normalized nameString from jalbevanID
     * @param jalbevanID the fetchedJalbevanID, which can be fetched from [.searchForFood]
     * @return foodName, if no food is found returns null
     */
    fun lookupNameFor(jalbevanID: String): String?

    /**
     * Lookup jalbevanID from name.
     * @param name the string the jalbevanID should be checked for
     * @return jalbevanID, if no food is found returns null
     */
    fun lookupJalbevanIDFor(name: String) : String?

    /**
     * Lookup FoodMeasureAttributes, this is combined of all FoodMeasures for the given JalbevanID
     * @param jalbevanID the jalbevanID to lookup FoodMeasures
     * @return JalbevanIDAttributes, this object can used to display nutrition facts
     */
    fun lookupJalbevanAttributesFor(jalbevanID : String) : JalbevanIDAttributes?

    /**
     * Finds the [JalbevanIDAttributes] for the food item with the given name
     * @param name the name of the food item
     * @return JalbevanIDAttributes, or null if no food is found
     */
    fun lookupJalbevanAttributesForName(name: String) : JalbevanIDAttributes?

    /**
     * Lookups Alternative suggestions for a food
     * @param jalbevanID the jalbevanID to lookup
     * @return List of jalbevanIDs of alternative foods
     */
    fun lookupAlternativesFor(jalbevanID : String): List<String>?

    /**
     * Lookups all similar foods, depending on the current food type.
     * @param jalbevanID the jalbevanID to lookup
     * @return List of jalbevanIDs of similar foods
     */
    fun lookupAllSiblingsFor(jalbevanID: String): List<String>?

    /**
     * Lookups all descendants for children in hierarchy.
     * @param jalbevanID the jalbevanID to lookup
     * @return List of jalbevanIDs of the descendants
     */
    fun lookupAllDescendantsFor(jalbevanID: String): List<String>?

    /**
     * Lookups the parent of the selected jalbevanID. this way you can go up the hierarchy until zero data occurs
     * @param jalbevanID the jalbevanID to lookup
     * @return jalbevanID of the parent, or null
     */
    fun lookupParentFor(jalbevanID: String): String?

    /**
     * Lookup all jalbevan IDs for the complete food database
     */
    fun lookupAllJalbevanIDs() : Map<String,String>


    /**
     * Returns identifiers of all visually recognizable food.
     * @return String Array of jalbevanID
     */
    fun lookupAllVisuallyRecognizableFoodItems() : List<String>

    /**
     * Returns identifiers of all food which is inside the database. This will be complete database
     * @return String Array of jalbevanID of all food in database
     */
    fun lookupAllFoodItemsInDatabase() : List<String>

    /**
     * Looks up the image for the given jalbevanID.
     */
    @Throws(IOException::class)
    fun lookupImageFor(context: Context, jalbevanID : String): Drawable?

    /**
     * Return image for the given file name.
     * @param imageName file name of the image
     */
    fun lookupImageForFilename(context: Context, imageName: String): Drawable?

    /**
     * Fetches [JalbevanIDAttributes] for the given barcode asynchronously
     *
     * @param barcode barcode of the object
     * @param onAttributesFetched callback for fetched [JalbevanIDAttributes]
     */
    fun fetchJalbevanIDAttributesForBarcode(barcode: String, onAttributesFetched: (JalbevanIDAttributes?) -> Unit)

    /**
     * Fetches [JalbevanIDAttributes] for the given OCR code asynchronously
     *
     * @param ocrcode OCR code of the object
     * @param onAttributesFetched callback for the fetched [JalbevanIDAttributes]
     */
    fun fetchJalbevanIDAttributesForOCRCode(ocrcode: String, onAttributesFetched: (JalbevanIDAttributes?) -> Unit)

    /**
     * Set download listener
     *
     * @param downloadListener The download listener
     */
    fun setDownloadListener(downloadListener: JalbevanDownloadListener?)

    /**
     * Configures the [JalbevanSDK] with the app context, the developer key and provide callback for the configuration return
     *
     * @param context application context
     * @param developerKey secret key for development
     * @param onSDKError callback for error
     * @param onSDKReady callback for ready
     */
    fun configure(context: Context, developerKey: String, onSDKError: (String) -> Unit,
                  onSDKReady: () -> Unit = {})

    /**
     * Set status listener
     *
     * @param statusListener The status listener
     */
    fun setStatusListener(statusListener: JalbevanStatusListener?)

    fun isSDKReady() : Boolean

    /**
     * Enables flashlight, if it is available.
     *
     * @param enabled set true if need to ON flashlight
     */
    fun enableFlashlight(enabled : Boolean)

    /**
     * @param jalbevanCameraViewProvider provider of the camera view
     * @param displayRotation The display rotation - (Android Surface.ROTATION_*,ie.Surface.ROTATION_90)
     * @param tapToFocus enables focusing on tap
     */
    fun startCamera(
        jalbevanCameraViewProvider: JalbevanCameraViewProvider,
        displayRotation: Int = 0,
        tapToFocus: Boolean = false
    )

    /**
     * Shut down JalbevanSDK, set internalInstance null
     */
    fun shutDownJalbevanSDK(){
        // Only the cached reference is cleared here. Callers still holding the old object keep it,
        // and the next read of instance builds a fresh, unconfigured JalbevanSDKImpl that has to be
        // configured again.
        internalInstance = null
    }

    /**
     * Start food detection with the given [FoodRecognitionListener]
     *
     * @param foodRecognitionListener A callback set with [FoodRecognitionListener]
     */
    fun startFoodDetection(foodRecognitionListener: FoodRecognitionListener,
                           detectionConfig: FoodDetectionConfiguration = FoodDetectionConfiguration())

    /**
     * Stop the food detection
     */
    fun stopFoodDetection()

    /**
     * Runs the video frame per given ms, once done.
     *
     * @param timeForAnalysis time to next frame will be analyzed Implementation for food detection for now
     */
    fun runFrameEvery(timeForAnalysis : Long)

    /***
     * Transform a pixel coorinate-based bbox of image of width by height into
     * a view-coordinate normalized bounding box.
     * The image and view are assumed to be captured by the same camera and rotated by angle deg.
     * The output rect is top-left to bottom-right.
     *
     */
    fun boundingBoxToViewTransform(boundingBox: RectF, viewWidth: Int, viewHeight: Int, displayAngle: Int = 0,
                                   barcode: Boolean = false) : RectF


    /**
     * Detect food in the given [Bitmap]
     *
     * @param bitmap bitmap image for inference
     * @param foodDetectionConfiguration configuration of food detection, default is null
     * @param onDetectionCompleted callback with the detected [FoodCandidates]
     */
    fun detectFoodIn(
        bitmap: Bitmap,
        foodDetectionConfiguration: FoodDetectionConfiguration? = null,
        onDetectionCompleted: (FoodCandidates?) -> Unit
    )

    /**
     * The companion is the only place that creates the implementation, so every caller that goes
     * through instance shares one object until shutDownJalbevanSDK resets it.
     */
    companion object {
        // Null before the first read of instance and again after shutDownJalbevanSDK.
        private var internalInstance: JalbevanSDK?=null
        val instance: JalbevanSDK
            get() {
                // The implementation is created on first access instead of at class load, so
                // touching the companion constants does not build it.
                if (internalInstance == null) {
                    internalInstance = JalbevanSDKImpl()
                }
                // The null case was assigned just above, so the assertion reads back that value.
                return internalInstance!!
            }

        // Every call returns the same fixed value. It does not depend on any configuration passed
        // to configure.
        fun minimumConfidence(): Float{
            return MINIMUM_CONFIDENCE_TF_OD_API
        }

        // These are const vals, so the compiler inlines them into callers. Code compiled against
        // an older value keeps that value until it is rebuilt.
        const val BKG_JALBEVAN_ID = "BKG0001"
        const val BARCODE_PREFIX = "barcode"
        const val OCR_PREFIX = "ocrcode"
    }
}
