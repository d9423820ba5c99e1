/*
 * Starts and stops a camera food-recognition session with a config-driven setup and routes the
 * results back to Flutter. Each detection callback picks one barcode and one visual candidate. In
 * single-result mode a barcode is looked up, answered on the pending call and the page closes,
 * while visual foods collect in scannedFood until the list overload of
 * sendSingleResultAndClosePage sends them. In multi-result mode the call is answered at start and
 * the foods later go out on the food event channel. LiveData fields expose the list, loading flag,
 * preview image and close request to the UI.
 */
package co.telrimex.jalbevan_flutter.view_models

import ai.jalbevan.passiosdk.passiofood.FoodCandidates
import ai.jalbevan.passiosdk.passiofood.FoodDetectionConfiguration
import ai.jalbevan.passiosdk.passiofood.FoodRecognitionListener
import ai.jalbevan.passiosdk.passiofood.JalbevanSDK
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanIDAttributes
import ai.jalbevan.passiosdk.passiofood.nutritionfacts.JalbevanNutritionFacts

import android.graphics.Bitmap

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import co.telrimex.jalbevan_flutter.JalbevanFlutterPlugin
import co.telrimex.jalbevan_flutter.models.FoodItemData
import co.telrimex.jalbevan_flutter.models.JalbevanErrorCodes
import co.telrimex.jalbevan_flutter.models.JalbevanFailure
import co.telrimex.jalbevan_flutter.models.RecognitionConfig
import co.telrimex.jalbevan_flutter.models.ScannedFoodItem

/**
 * Runs camera recognition and completes the pending Flutter result in
 * JalbevanFlutterPlugin.recognitionSingleResult.
 */
class RecognizerFragmentViewModel(private val recognitionConfig: RecognitionConfig) :
    ViewModel() {

    val scannedFood: MutableLiveData<MutableList<ScannedFoodItem>> by lazy { MutableLiveData() }
    val shouldClosePage: MutableLiveData<Boolean> by lazy { MutableLiveData() }
    val isLoading = MutableLiveData(false)
    val imagePreview = MutableLiveData<Bitmap?>(null)

    init {

        // This gives observers and onFoodRecognized a non-null list from the start.
        scannedFood.value = ArrayList()

    }

    private val foodListener = object : FoodRecognitionListener {
        override fun onRecognitionResults(
            candidates: FoodCandidates,
            image: Bitmap?,
            nutritionFacts: JalbevanNutritionFacts?
        ) {

            val detectedCandidates = candidates.detectedCandidates
            val barcodeCandidates = candidates.barcodeCandidates

            // Both branches can run for the same frame when barcodes and visual candidates arrive
            // together.
            if (barcodeCandidates.isNullOrEmpty().not()) {
                // pick the barcode with the largest bounding box
                val candidate = barcodeCandidates.maxByOrNull {
                    // Area is width times height, so an 80x80 box (6400) wins over a 100x50 box
                    // (5000).
                    it.boundingBox.width() * it.boundingBox.height()
                } ?: return
                onBarcodeRecognized(candidate.barcode, image)
            }

            if (detectedCandidates.isNullOrEmpty().not()) {
                val candidate = detectedCandidates.maxByOrNull {
                    // The most confident visual candidate is the only one passed on from this
                    // frame.
                    it.confidence
                } ?: return
                onFoodRecognized(candidate.jalbevanID)
            }
        }
    }

    fun startRecognition() {
        val configuration = FoodDetectionConfiguration()
        // Barcode, nutrition-facts and OCR detection are only switched on, never off, so their
        // configuration defaults stay when the flags are false; visual detection is always
        // assigned.
        if (recognitionConfig.detectBarcodes) {
            configuration.detectBarcodes = true
        }
        configuration.detectVisual = recognitionConfig.detectFood
        if (recognitionConfig.detectNutritionFacts) {
            configuration.detectNutritionFacts = true
        }
        if (recognitionConfig.detectOCR) {
            configuration.detectOCR = true
        }
        JalbevanSDK.instance.startFoodDetection(foodListener, configuration)
        if (!recognitionConfig.isSingleResult) {
            // In multi-result mode the pending call is answered as soon as detection starts, and
            // later foods reach Dart only through the event channel.
            JalbevanFlutterPlugin.recognitionSingleResult?.success("Success")
        }
    }

    fun stopRecognition() {
        JalbevanSDK.instance.stopFoodDetection()
    }

    fun isScanFoodMode(): Boolean {
        return recognitionConfig.detectFood
    }

    fun exitRecognition() {
        // Closing by hand answers the pending call with a DISMISSED_BY_USER failure as JSON before
        // asking the page to close.
        JalbevanFlutterPlugin.recognitionSingleResult?.success(
            JalbevanFailure(
                JalbevanErrorCodes.DISMISSED_BY_USER,
                "User pressed close page button"
            ).toJson()
        )
        closeCameraPage()
    }

    private fun closeCameraPage() {
        shouldClosePage.value = true
    }

    fun onScannedFoodModalClosed() {
        // A fresh empty list, rather than clearing the old one, also notifies observers.
        scannedFood.value = ArrayList()
    }

    private fun onBarcodeRecognized(barcode: String, image: Bitmap?) {
        // Barcodes are ignored in multi-result mode.
        if (!recognitionConfig.isSingleResult) return

        if (isLoading.value == true) return // Ignore barcodes while a lookup is in progress

        // The flag is set before the asynchronous lookup so that barcodes from later frames return
        // early at the check above.
        isLoading.value = true
        imagePreview.value = image
        JalbevanSDK.instance.fetchJalbevanIDAttributesForBarcode(barcode) { attributes ->

            if (attributes == null || attributes.jalbevanFoodItemData == null) {
                // With no attributes or no food item data, Dart receives the raw barcode string
                // instead of food JSON.
                sendSingleResultAndClosePage(barcode)
            } else {
                sendSingleResultAndClosePage(attributes)
            }
        }
    }

    private fun onFoodRecognized(jalbevanID: String) {

        // Each jalbevanID appears only once in the list.
        if (scannedFood.value?.any { it.jalbevanAttributes.jalbevanID == jalbevanID } == true) return

        // A null lookup, or one without food item data, leaves the list unchanged.
        val attributes = JalbevanSDK.instance.lookupJalbevanAttributesFor(jalbevanID)

        if (attributes?.jalbevanFoodItemData != null) {
            // The newest food is placed first; changing the list in place does not notify
            // observers, so the value is set again to itself.
            scannedFood.value?.add(0, ScannedFoodItem(attributes))
            scannedFood.value = scannedFood.value
        }
    }

    private fun sendSingleResultAndClosePage(res: String) {
        JalbevanFlutterPlugin.recognitionSingleResult?.success(res)
        closeCameraPage()
    }

    private fun sendSingleResultAndClosePage(res: JalbevanIDAttributes) {
        // If conversion gives null, no food is sent; the page still closes, which answers dismissed
        // while the call is still open.
        FoodItemData.fromJalbevanIdAttributes(res)?.let {
            JalbevanFlutterPlugin.recognitionSingleResult
                ?.success(it.toJson())
        }
        closeCameraPage()
    }

    fun sendSingleResultAndClosePage(res: List<ScannedFoodItem>) {
        // Items whose conversion returns null are left out of the result.
        val result = ArrayList<FoodItemData>()
        for (scannedFoodItem in res) {
            FoodItemData.fromJalbevanIdAttributes(scannedFoodItem.jalbevanAttributes)
                ?.let { result.add(it) }
        }

        // In multi-result mode the call has answered already: the foods go on the event channel.
        if (!recognitionConfig.isSingleResult) {
            result.forEach { JalbevanFlutterPlugin.foodChannelStreamController.sendFoodEvent(it.toJson()) }
        } else JalbevanFlutterPlugin.recognitionSingleResult
            ?.success(
                FoodItemData.toListOfJson(result)
            )

        // The page closes in both modes, even when the result list is empty.
        closeCameraPage()
    }
}
