/*
 * Drives the food picker end to end under Robolectric. A Flutter engine's method channel opens the
 * picker, and the JalbevanActivity it starts is built by hand. CameraStandIn supplies the camera's
 * pictures and torch, and Reply collects the channel's answers. Several tests swap the SDK's model
 * holder for fixed-output detectors, so that detection, OCR matching and the bottom sheet can be
 * checked against known candidates. JalbevanSDK.instance is a shared singleton, so each test ends
 * with shutDown, which clears the picture, the locale and the SDK.
 */
package co.telrimex.jalbevan_flutter

import ai.jalbevan.passiosdk.core.authentication.LicenseConfiguration
import ai.jalbevan.passiosdk.core.camera.JalbevanCameraProxy
import ai.jalbevan.passiosdk.core.camera.JalbevanCameraViewProvider
import ai.jalbevan.passiosdk.core.camera.JalbevanCameraXProxy
import ai.jalbevan.passiosdk.passiofood.FoodSdkTestFiles
import ai.jalbevan.passiosdk.passiofood.FoodSdkTestFiles.awaitMain
import ai.jalbevan.passiosdk.passiofood.JalbevanSDKImpl
import ai.jalbevan.passiosdk.core.ocr.JavaSerializer
import ai.jalbevan.passiosdk.core.ocr.OCRKNNMatcher
import ai.jalbevan.passiosdk.core.tflite.TFLiteRecognizer
import ai.jalbevan.passiosdk.passiofood.tflite.TFLiteObjectDetectionRecognizer
import ai.jalbevan.passiosdk.passiofood.ClassificationCandidate
import ai.jalbevan.passiosdk.passiofood.BarcodeCandidate
import ai.jalbevan.passiosdk.passiofood.DetectedCandidate
import ai.jalbevan.passiosdk.passiofood.FoodCandidates
import ai.jalbevan.passiosdk.passiofood.FoodDetectionConfiguration
import ai.jalbevan.passiosdk.passiofood.FoodRecognitionListener
import ai.jalbevan.passiosdk.passiofood.JalbevanSDKDebug
import ai.jalbevan.passiosdk.passiofood.ObjectDetectionCandidate
import ai.jalbevan.passiosdk.passiofood.ObjectDetectionListener
import ai.jalbevan.passiosdk.passiofood.view.JalbevanCameraView
import androidx.activity.ComponentActivity
import ai.jalbevan.passiosdk.passiofood.nutritionfacts.JalbevanNutritionFacts
import ai.jalbevan.passiosdk.passiofood.recognition.JalbevanModelHolder
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.util.Size
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.graphics.Color
import camera.CameraStandIn
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognizer
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectOutputStream
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import ai.jalbevan.passiosdk.passiofood.JalbevanSDK
import android.Manifest
import android.view.View
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import co.telrimex.jalbevan_flutter.activities.JalbevanActivity
import co.telrimex.jalbevan_flutter.models.RecognitionConfig
import co.telrimex.jalbevan_flutter.models.SafeResult
import co.telrimex.jalbevan_flutter.view_models.RecognizerFragmentViewModel
import io.flutter.plugin.common.EventChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.Reply
import testing.idle
import testing.idleFor
import testing.startEngine

/** openFoodPickerPage: the picker screen, its camera and its answers. */
@RunWith(RobolectricTestRunner::class)
class FoodPickerTest {
    /**
     * One engine per test instance; every channel call in this class goes through its
     * dartExecutor.
     */
    private val engine = startEngine()
    /**
     * Collects every answer the picker sends back on the channel, so a test can assert on exactly
     * how many there were.
     */
    private val replies = Reply()
    /**
     * A licence with barcode look-up enabled; its configuration keys are also reused to build the
     * test detectors and the OCR matcher.
     */
    private val licence = LicenseConfiguration(FoodSdkTestFiles.licence(barcode = true))

    @After
    fun shutDown() {
        // Resets the default locale, so that a test opening the picker in another language does
        // not change how the next test's strings and numbers read.
        Locale.setDefault(Locale.US)
        // Clears the camera picture, so no frame from this test reaches the next one.
        CameraStandIn.showPicture(null)
        JalbevanSDK.instance.shutDownJalbevanSDK()
    }

    private fun openPicker(vararg arguments: Pair<String, Any>): JalbevanActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Opening the picker is asked for on the "jalbevan_flutter" channel and only starts an
        // activity; the activity itself has to be picked up and built below.
        engine.dartExecutor.invokeMethod("jalbevan_flutter", "openFoodPickerPage", mapOf(*arguments), replies)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // setup() runs create, start and resume, so the picker's views and camera are live when
        // the test gets it.
        val picker = Robolectric.buildActivity(JalbevanActivity::class.java, intent).setup().get()
        return picker
    }

    @Test
    fun thePickerShowsTheCameraAndAnswersSuccessInMultiResultMode() {
        val picker = openPicker("isSingleResult" to false, "language" to "de")
        // In multi-result mode the channel is answered as soon as the picker opens, before any
        // food is picked.
        awaitMain { replies.values.isNotEmpty() }
        assertEquals("de", picker.resources.configuration.locales[0].language)
        val title = picker.findViewById<View>(R.id.tvSelectFoodTitle)!!.layoutParams as RelativeLayout.LayoutParams
        // With a language other than the default, the title takes the other-language margin from
        // the dimension resources.
        assertEquals(picker.resources.getDimension(R.dimen.bottom_sheet_title_horiz_margins_other_lang).toInt(), title.marginStart)

        assertEquals(listOf("Success"), replies.values)
        assertTrue(picker.findViewById<View>(R.id.recognizerPreviewView) is PreviewView)
        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.iv_scanner_brackets_big)!!.visibility)
        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.tipsModalWrapper)!!.visibility)
        // The add button starts dimmed to 0.4.
        assertEquals(0.4f, picker.findViewById<View>(R.id.addButtonWrapper)!!.alpha)
        // After five seconds of idle main-looper time the tips modal is expected to be gone.
        idleFor(5000)
        assertEquals(View.GONE, picker.findViewById<View>(R.id.tipsModalWrapper)!!.visibility)
    }

    private fun configureBehindTheLicence(vararg rows: Pair<String, Array<Any?>>) {
        // Gets the SDK ready behind a barcode licence; each row pairs an SQL statement with its
        // bound arguments for the food database.
        FoodSdkTestFiles.readySdk(RuntimeEnvironment.getApplication(), FoodSdkTestFiles.licence(barcode = true), *rows)
    }

    private fun barcodePicture(barcode: String = "4006381333931"): Bitmap {
        // ZXing encodes the EAN-13 into a 400×200 BitMatrix, and each set module is copied in as a
        // black pixel.
        val code = MultiFormatWriter().encode(barcode, BarcodeFormat.EAN_13, 400, 200)
        return Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until 400) for (y in 0 until 200) setPixel(x, y, if (code[x, y]) Color.BLACK else Color.WHITE)
        }
    }

    private fun showBarcode() = CameraStandIn.showPicture(barcodePicture())

    @Test
    fun detectFoodInFindsTheBarcodeOfOnePicture() {
        configureBehindTheLicence()
        val found = mutableListOf<FoodCandidates?>()
        // Visual detection is off, so only the barcode reader runs; the callback may be given
        // null, hence the nullable list.
        JalbevanSDK.instance.detectFoodIn(barcodePicture(), FoodDetectionConfiguration(detectVisual = false, detectBarcodes = true)) { found += it }
        awaitMain { found.isNotEmpty() }

        assertEquals(listOf("4006381333931"), found.single()!!.barcodeCandidates!!.map { it.barcode })
    }

    @Test
    fun aBarcodeInFrontOfTheCameraIsLookedUpAndAnswered() {
        // The picker opens and waits for its answer inside withUpcServer, so the barcode look-up
        // reaches the server while it is still running.
        val picker = FoodSdkTestFiles.withUpcServer {
            configureBehindTheLicence()
            openPicker().also {
                // read as the UPC-A 012345678905, the product kept under its EAN-13
                CameraStandIn.showPicture(barcodePicture("0012345678905"))
                awaitMain { replies.values.isNotEmpty() }
            }
        }

        val food = replies.values.single() as Map<*, *>
        assertEquals("Oat Crunch Cereal", food["name"])
        assertEquals("0012345678905", food["barcode"])
        // while the product was looked up, the blurred frame showed under the loading overlay
        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.loading_overlay)!!.visibility)
        assertTrue(picker.findViewById<ImageView>(R.id.iv_preview_overlay)!!.drawable != null)
    }

    @Test
    fun barcodeBoxesAreGivenInTheUprightFrame() {
        configureBehindTheLicence()
        openPicker("isSingleResult" to false)
        val found = mutableListOf<FoodCandidates>()
        JalbevanSDK.instance.startFoodDetection(object : FoodRecognitionListener {
            override fun onRecognitionResults(candidates: FoodCandidates, image: Bitmap?, nutritionFacts: JalbevanNutritionFacts?) {
                // Only results that carry barcodes are kept; frames without one are ignored.
                if (!candidates.barcodeCandidates.isNullOrEmpty()) found += candidates
            }
        }, FoodDetectionConfiguration(detectVisual = false, detectBarcodes = true))
        showBarcode()
        awaitMain { found.isNotEmpty() }

        // the picture is centred across the upright frame, and the box with it, in a view of the frame's size too
        val box = found[0].barcodeCandidates!!.single().boundingBox
        // The box is normalised to the upright frame: left + right ≈ 1 means centred across it,
        // for example 0.2 + 0.8.
        assertEquals(1f, box.left + box.right, 0.02f)
        assertTrue(box.top > 0.3f && box.bottom < 0.7f)
        // Maps the box into a 720×1280 view; a centred box then gives left + right ≈ 720, within
        // 15 pixels.
        val inView = JalbevanSDK.instance.boundingBoxToViewTransform(box, 720, 1280, 0, true)
        assertEquals(720f, inView.left + inView.right, 15f)
    }

    @Test
    fun theFlashlightTurnsTheCamerasTorchOnAndOff() {
        openPicker()
        // A non-zero frame size shows that the camera is running, which has to be true before the
        // torch can be switched.
        awaitMain { (JalbevanSDK.instance as JalbevanSDKImpl).getFrameSize().width > 0 }
        JalbevanSDK.instance.enableFlashlight(true)
        awaitMain { CameraStandIn.isTorchOn() }
        assertTrue(CameraStandIn.isTorchOn())
        JalbevanSDK.instance.enableFlashlight(false)
        awaitMain { !CameraStandIn.isTorchOn() }
        assertTrue(!CameraStandIn.isTorchOn())
    }

    /**
     * Checks that the camera keeps delivering frames when its listener is only set after the first
     * frames have arrived.
     */
    @Test
    fun framesThatComeBeforeTheCameraHasAListenerDoNotStopTheCamera() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val preview = PreviewView(activity.get()).also { activity.get().setContentView(it) }
        val camera = JalbevanCameraXProxy().apply {
            // A time between frames of 0 means every picture is analysed with no throttling.
            setTimeBetweenFrames(0)
            setCameraViewProvider(object : JalbevanCameraViewProvider {
                override fun requestCameraLifecycleOwner() = activity.get()
                override fun requestPreviewView() = preview
            })
        }
        var ready = false
        camera.startCamera(0) { ready = true }
        CameraStandIn.showPicture(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888))
        awaitMain { ready }
        // Idles for 500 ms with no listener set, while frames are already arriving.
        idle(500) { false }
        val frames = AtomicInteger()
        camera.setCameraListener(object : JalbevanCameraProxy.JalbevanCameraListener {
            // Each frame's ImageProxy is closed after it is counted, so the camera can hand over
            // the next one.
            override fun analyzeImage(imageProxy: ImageProxy) { frames.incrementAndGet(); imageProxy.close() }
        })
        // A frame counted here shows that frames arriving with no listener did not stop the
        // camera.
        awaitMain { frames.get() > 0 }
        activity.destroy()

        assertTrue(frames.get() > 0)
    }

    /**
     * A temporary ".passiosecure" file made of four leading bytes and an encrypted block, enough
     * for a recognizer to be constructed on it.
     */
    private fun modelFile() = File.createTempFile("model", ".passiosecure").apply { writeBytes(ByteArray(4) + FoodSdkTestFiles.encrypt(ByteArray(16))) }

    /** A TF Lite recognizer on a model file of the test's own, whose outputs the test gives. */
    private fun <T> detector(output: T) = object : TFLiteRecognizer<T>(RuntimeEnvironment.getApplication(), null, modelFile(),
        emptyList(), licence.configurationsFile.key1, licence.configurationsFile.key2, Size(360, 360), null) {
        override fun recognizeImage(bitmap: Bitmap) = output
    }

    /** The SDK's food detectors, giving an apple in every frame, and its logo detector a logo. */
    private fun detectorsSeeAnApple() {
        // The cast to the implementation exposes the recognizer, whose model holder is replaced
        // wholesale.
        val sdk = JalbevanSDK.instance as JalbevanSDKImpl
        sdk.jalbevanRecognizer.modelHolder = object : JalbevanModelHolder(null, sdk.jalbevanFileManager) {
            init {
                // The detector finds VEG0001 with a box given in pixels of the 360×360 input.
                objectDetector = detector(listOf(ObjectDetectionCandidate("VEG0001", 0.9f, RectF(60f, 60f, 300f, 300f))))
                // The HNN and KNN pair agree on VEG0001 at 0.9 and 0.8, so the vote shown in
                // VotingTest passes it through.
                hnnDetector = detector(ClassificationCandidate("VEG0001", 0.9f) to ClassificationCandidate("VEG0001", 0.8f))
                logoDetector = object : TFLiteObjectDetectionRecognizer(RuntimeEnvironment.getApplication(), null, modelFile(), emptyList(),
                    licence.configurationsFile.key1, licence.configurationsFile.key2, Size(360, 360), false) {
                    override fun recognizeImage(bitmap: Bitmap) = listOf(ObjectDetectionCandidate("LOG0001", 0.9f, RectF(60f, 60f, 300f, 300f)))
                }
            }
            // Returns an empty list instead of loading models from files, so the detectors set in
            // init stay in place.
            override fun initializeModels(context: Context, licenseConfiguration: LicenseConfiguration, version: Int) = emptyList<String>()
        }
    }

    @Test
    fun theCameraViewFeedsTheDebugObjectAndLogoDetectionWithBoxesNormalizedToTheFrame() {
        configureBehindTheLicence()
        detectorsSeeAnApple()
        val found = mutableListOf<ObjectDetectionCandidate>()
        val listener = object : ObjectDetectionListener {
            override fun onObjectDetectionResult(candidates: List<ObjectDetectionCandidate>) { found += candidates }
        }
        (JalbevanSDK.instance as JalbevanSDKDebug).startObjectDetection(listener)
        (JalbevanSDK.instance as JalbevanSDKDebug).startLogoDetection(listener)
        JalbevanSDK.instance.startFoodDetection(object : FoodRecognitionListener {
            override fun onRecognitionResults(candidates: FoodCandidates, image: Bitmap?, nutritionFacts: JalbevanNutritionFacts?) {}
        }, FoodDetectionConfiguration(detectVisual = false, detectLogos = true))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The camera view is set up by hand in a plain activity, with no picker involved.
        val cameraView = JalbevanCameraView(activity)
        activity.setContentView(cameraView)
        cameraView.setLifecycleOwner(activity)
        CameraStandIn.showPicture(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888))
        // Waits until both the food detector's id and the logo detector's id have reached the
        // listener.
        awaitMain { found.map { it.jalbevanID }.containsAll(listOf("VEG0001", "LOG0001")) }

        // The pixel boxes from the detectors must come out scaled into the 0–1 range of the frame.
        assertTrue(found.all { it.boundingBox.left >= 0f && it.boundingBox.right <= 1f && it.boundingBox.bottom <= 1f })
    }

    /** An OCR vectorizer of the products' names: their letter trigrams, counted, all weighing the same. */
    private fun ocrModel(vararg products: Pair<String, String>): File {
        // The vocabulary holds each trigram once across all products, so a trigram shared by two
        // names has a single column.
        val grams = products.flatMap { it.second.windowed(3) }.distinct()
        val matrix = products.flatMapIndexed { row, (_, name) ->
            name.windowed(3).groupingBy { it }.eachCount().map { (gram, count) -> JavaSerializer.MatrixEntry(row, grams.indexOf(gram), count.toFloat()) }
        }
        // Every vocabulary weight is 1, so a match is decided by the trigram counts alone.
        val model = JavaSerializer.OcrVectorizeModel(grams.mapIndexed { i, gram -> JavaSerializer.VocabEntry(gram, i) }.toTypedArray(),
            matrix.toTypedArray(), products.map { it.first }.toTypedArray(), FloatArray(grams.size) { 1f })
        // Written with Java serialisation and then encrypted, in the form that OCRKNNMatcher
        // reads.
        val bytes = ByteArrayOutputStream().also { out -> ObjectOutputStream(out).use { it.writeObject(model) } }.toByteArray()
        return File.createTempFile("ocr", ".passiosecure").apply { writeBytes(FoodSdkTestFiles.encrypt(bytes)) }
    }

    @Test
    fun readTextIsMatchedToItsProductAndReadAsNutritionFacts() {
        configureBehindTheLicence()
        // One block with two lines: a product name and a calorie line.
        val text = Text("Oat Crunch\nCalories 380", listOf(Text.TextBlock(listOf(
            Text.Line("Oat Crunch", Rect(0, 0, 200, 30)), Text.Line("Calories 380", Rect(0, 40, 200, 70))))))
        val sdk = JalbevanSDK.instance as JalbevanSDKImpl
        val matcher = OCRKNNMatcher(ocrModel("0012345678905" to "oatcrunchcereal", "4006381333931" to "sparklingapplejuice"),
            licence.configurationsFile.key1, licence.configurationsFile.key2)
        // The picker opens before the model holder is replaced, so the swapped holder is the one
        // in place when detection starts below.
        openPicker("isSingleResult" to false)
        sdk.jalbevanRecognizer.modelHolder = object : JalbevanModelHolder(null, sdk.jalbevanFileManager) {
            init {
                // Every image gets the same completed Task carrying the fixed text.
                ocrDetector = TextRecognizer { Tasks.forResult(text) }
                ocrknnMatcher = matcher
            }
            override fun initializeModels(context: Context, licenseConfiguration: LicenseConfiguration, version: Int) = emptyList<String>()
        }
        val found = mutableListOf<Pair<FoodCandidates, JalbevanNutritionFacts?>>()
        JalbevanSDK.instance.startFoodDetection(object : FoodRecognitionListener {
            override fun onRecognitionResults(candidates: FoodCandidates, image: Bitmap?, nutritionFacts: JalbevanNutritionFacts?) {
                found += candidates to nutritionFacts
            }
        }, FoodDetectionConfiguration(detectVisual = false, detectOCR = true, detectNutritionFacts = true))
        CameraStandIn.showPicture(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888))
        awaitMain { found.isNotEmpty() }

        // "Oat Crunch" is expected to match the product whose name's trigrams it shares, and the
        // answer is that product's id.
        assertEquals(listOf("0012345678905"), found[0].first.ocrCandidates)
        // The same recognised text also feeds the nutrition facts reader, giving 380 calories.
        assertEquals(380.0, found[0].second!!.calories!!, 0.0)
    }

    /** The picker, its food detectors giving an apple; the apple's row once the bottom sheet lists it. */
    private fun pickerShowingAnApple(vararg arguments: Pair<String, Any>): Pair<JalbevanActivity, View> {
        // An apple row with its nutrition, units and servings as JSON, so the listed food has a
        // name and values.
        configureBehindTheLicence("INSERT INTO data (id, name, visual, nutrition, units, servings) VALUES (?, ?, 1, ?, ?, ?)" to arrayOf(
            "VEG0001", "apple", "{\"calories\":52,\"carbs\":14,\"protein\":0.3,\"fat\":0.2}",
            "[{\"unit\":\"medium\",\"weight\":182}]", "[{\"number\":1,\"unit\":\"medium\"}]"))
        // Barcodes are off, so only visual detection can fill the list.
        val picker = openPicker("detectBarcodes" to false, *arguments)
        detectorsSeeAnApple()
        // A red picture gives the camera frames to run the detectors on; their output does not
        // depend on its pixels.
        CameraStandIn.showPicture(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        val list = picker.findViewById<RecyclerView>(R.id.scannedFoodRecyclerView)!!
        awaitMain { list.findViewHolderForAdapterPosition(0) != null }
        // Clears the picture once the row shows, so no further frames change the list while the
        // test clicks.
        CameraStandIn.showPicture(null)
        return picker to list.findViewHolderForAdapterPosition(0)!!.itemView
    }

    @Test
    fun addAnswersTheTickedFoods() {
        val (picker, row) = pickerShowingAnApple()
        assertEquals("apple", row.findViewById<TextView>(R.id.tvScannedFoodTitle)!!.text)
        // Ticks the apple's row, then Add sends the ticked foods.
        row.findViewById<View>(R.id.ivAddFood)!!.performClick()
        picker.findViewById<View>(R.id.addButtonWrapper)!!.performClick()
        awaitMain { replies.values.isNotEmpty() }

        // In single-result mode the one answer is the list of ticked foods, and the picker
        // finishes.
        val foods = replies.values.single() as List<*>
        assertEquals("VEG0001", (foods.single() as Map<*, *>)["jalbevanID"])
        assertTrue(picker.isFinishing)
    }

    @Test
    fun inMultiResultModeTheAddedFoodsGoOnTheFoodPickerChannel() {
        val events = mutableListOf<Any?>()
        // Collects events from food_picker_channel; errors are recorded by their code.
        engine.dartExecutor.listen("food_picker_channel", null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events += event }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { events += errorCode }
            override fun endOfStream() {}
        })
        val (picker, row) = pickerShowingAnApple("isSingleResult" to false)
        row.findViewById<View>(R.id.ivAddFood)!!.performClick()
        picker.findViewById<View>(R.id.addButtonWrapper)!!.performClick()

        // The method channel only got "Success" when the picker opened; the added food came as an
        // event.
        assertEquals(listOf("Success"), replies.values)
        assertEquals("VEG0001", (events.single() as Map<*, *>)["jalbevanID"])
    }

    /**
     * Feeds the view model's listener directly, without a camera, and checks both what it lists
     * and which barcodes it looks up.
     */
    @Test
    fun theViewModelListsTheSurestFoodOnceAndLooksUpTheLargestBarcodeOnly() {
        configureBehindTheLicence(*arrayOf("VEG0001" to "apple", "VEG0002" to "pear").map { (id, name) ->
            "INSERT INTO data (id, name, visual, nutrition, units, servings) VALUES (?, ?, 1, '{\"calories\":52}', " +
                "'[{\"unit\":\"medium\",\"weight\":182}]', '[{\"number\":1,\"unit\":\"medium\"}]')" to arrayOf<Any?>(id, name)
        }.toTypedArray())
        // The view model answers through this static result, so its answers land in replies.
        JalbevanFlutterPlugin.recognitionSingleResult = SafeResult(replies)
        val viewModel = RecognizerFragmentViewModel(RecognitionConfig.byDefault())
        // the listener that the view model hands the SDK
        val listener = RecognizerFragmentViewModel::class.java.getDeclaredField("foodListener")
            .apply { isAccessible = true }.get(viewModel) as FoodRecognitionListener
        // Two candidates for two foods in one frame: pear at 0.5 and apple at 0.9.
        val foods = listOf(DetectedCandidate("VEG0002", 0.5f, RectF(), null), DetectedCandidate("VEG0001", 0.9f, RectF(), null))

        listener.onRecognitionResults(FoodCandidates(detectedCandidates = foods), null, null)
        listener.onRecognitionResults(FoodCandidates(detectedCandidates = foods), null, null)
        // After two identical frames only the surer apple is listed, and only once.
        assertEquals(listOf("apple"), viewModel.scannedFood.value!!.map { it.jalbevanAttributes.name })

        // Box areas are 0.1×0.1 = 0.01 for "111" and 0.5×0.2 = 0.1 for "222", so "222" is the
        // larger.
        val barcodes = listOf(BarcodeCandidate("111", RectF(0f, 0f, 0.1f, 0.1f)), BarcodeCandidate("222", RectF(0f, 0f, 0.5f, 0.2f)))
        listener.onRecognitionResults(FoodCandidates(barcodeCandidates = barcodes), null, null)
        // A later frame with only "111" adds no second answer.
        listener.onRecognitionResults(FoodCandidates(barcodeCandidates = barcodes.take(1)), null, null)
        assertEquals(listOf("222"), replies.values)
    }

    @Test
    fun backAnswersDismissedByUser() {
        val picker = openPicker()
        picker.onBackPressedDispatcher.onBackPressed()
        awaitMain { replies.values.isNotEmpty() }

        // Going back answers error code 6 and finishes the picker.
        assertEquals(6, (replies.values.single() as Map<*, *>)["errorCode"])
        assertTrue(picker.isFinishing)
    }

    @Test
    fun aPickerWithoutTheCameraPermissionClosesAndAnswersDismissed() {
        // Opened without openPicker, so the camera permission is never granted.
        engine.dartExecutor.invokeMethod("jalbevan_flutter", "openFoodPickerPage", mapOf<String, Any>(), replies)
        val picker = Robolectric.buildActivity(JalbevanActivity::class.java,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
        // Answers the permission request with a denial.
        picker.onRequestPermissionsResult(789, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))

        assertEquals(6, (replies.values.single() as Map<*, *>)["errorCode"])
        assertTrue(picker.isFinishing)
    }

    /**
     * Checks that a camera permission revoked while the picker runs is asked for again on resume,
     * but only once.
     */
    @Test
    fun aCameraPermissionTakenBackIsAskedForOnceAndNotAgainAfterItsDenial() {
        engine.dartExecutor.invokeMethod("jalbevan_flutter", "openFoodPickerPage", mapOf<String, Any>(), replies)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val controller = Robolectric.buildActivity(JalbevanActivity::class.java,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        // Resuming with the permission now denied makes the picker request it.
        controller.pause().resume()
        val request = shadowOf(controller.get()).lastRequestedPermission!!
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // After that request was denied, a second resume must not ask again.
        controller.pause().resume()

        // The same request object means no new request was made.
        assertTrue(request === shadowOf(controller.get()).lastRequestedPermission)
    }

    @Test
    fun closeAnswersDismissedByUser() {
        val picker = openPicker()
        picker.findViewById<View>(R.id.iv_close_button)!!.performClick()
        awaitMain { replies.values.isNotEmpty() }

        // The close button answers the same error code 6 as going back.
        assertEquals(6, (replies.values.single() as Map<*, *>)["errorCode"])
        assertTrue(picker.isFinishing)
    }
}
