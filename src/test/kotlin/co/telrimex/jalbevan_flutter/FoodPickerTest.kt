package co.telrimex.jalbevan_flutter

import ai.jalbevan.passiosdk.core.authentication.LicenseConfiguration
import ai.jalbevan.passiosdk.core.config.JalbevanConfiguration
import ai.jalbevan.passiosdk.core.config.JalbevanMode
import ai.jalbevan.passiosdk.core.config.JalbevanStatus
import ai.jalbevan.passiosdk.passiofood.FoodSdkTestFiles
import ai.jalbevan.passiosdk.passiofood.FoodSdkTestFiles.awaitMain
import ai.jalbevan.passiosdk.passiofood.InternalConfigureAuthListener
import ai.jalbevan.passiosdk.passiofood.InternalConfigureRunnable
import ai.jalbevan.passiosdk.passiofood.JalbevanSDKImpl
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import camera.CameraStandIn
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.io.File
import ai.jalbevan.passiosdk.passiofood.JalbevanSDK
import android.Manifest
import android.app.Activity
import android.view.View
import androidx.camera.view.PreviewView
import co.telrimex.jalbevan_flutter.activities.JalbevanActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** openFoodPickerPage: the picker screen, its camera and its answers. */
@RunWith(RobolectricTestRunner::class)
class FoodPickerTest {
    private class Replies : MethodChannel.Result {
        val values = mutableListOf<Any?>()
        override fun success(result: Any?) { values += result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { values += "error $errorCode" }
        override fun notImplemented() { values += "notImplemented" }
    }

    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val engine = FlutterEngine(host).also { GeneratedPluginRegistrant.registerWith(it) }
    private val replies = Replies()

    @After
    fun shutDown() {
        CameraStandIn.showPicture(null)
        JalbevanSDK.instance.shutDownJalbevanSDK()
    }

    private fun openPicker(vararg arguments: Pair<String, Any>): JalbevanActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        engine.dartExecutor.invokeMethod("jalbevan_flutter", "openFoodPickerPage", mapOf(*arguments), replies)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val picker = Robolectric.buildActivity(JalbevanActivity::class.java, intent).setup().get()
        return picker
    }

    @Test
    fun thePickerShowsTheCameraAndAnswersSuccessInMultiResultMode() {
        val picker = openPicker("isSingleResult" to false)
        awaitMain { replies.values.isNotEmpty() }

        assertEquals(listOf("Success"), replies.values)
        assertTrue(picker.findViewById<View>(R.id.recognizerPreviewView) is PreviewView)
        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.iv_scanner_brackets_big)!!.visibility)
        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.tipsModalWrapper)!!.visibility)
        assertEquals(0.4f, picker.findViewById<View>(R.id.addButtonWrapper)!!.alpha)
    }

    /** The SDK's configure runs the licence check (refused: offline); then the test hands over its licence and files. */
    private fun configureBehindTheLicence() {
        val context = RuntimeEnvironment.getApplication()
        val sdk = JalbevanSDK.instance as JalbevanSDKImpl
        val done = mutableListOf<JalbevanStatus>()
        sdk.configure(JalbevanConfiguration(context, FoodSdkTestFiles.KEY).apply { offlineMode = true }) { done += it }
        awaitMain { done.isNotEmpty() }
        val database = File(context.filesDir, FoodSdkTestFiles.nutritionFileName())
            .apply { writeBytes(FoodSdkTestFiles.encrypt(FoodSdkTestFiles.database())) }
        val configure = InternalConfigureRunnable(sdk, FoodSdkTestFiles.KEY, false, { done += it }, context, null, listOf(Uri.fromFile(database)))
        InternalConfigureAuthListener(configure).onAuthorized(LicenseConfiguration(FoodSdkTestFiles.licence(barcode = true)))
        awaitMain { done.size == 2 }
        assertEquals(JalbevanMode.IS_READY_FOR_DETECTION, done[1].mode)
    }

    @Test
    fun aBarcodeInFrontOfTheCameraIsLookedUpAndAnswered() {
        configureBehindTheLicence()
        openPicker()
        val code = MultiFormatWriter().encode("4006381333931", BarcodeFormat.EAN_13, 400, 200)
        CameraStandIn.showPicture(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until 400) for (y in 0 until 200) setPixel(x, y, if (code[x, y]) Color.BLACK else Color.WHITE)
        })
        awaitMain { replies.values.isNotEmpty() }

        assertEquals(listOf("4006381333931"), replies.values)
    }

    @Test
    fun closeAnswersDismissedByUser() {
        val picker = openPicker()
        picker.findViewById<View>(R.id.iv_close_button)!!.performClick()
        awaitMain { replies.values.isNotEmpty() }

        assertEquals(6, (replies.values.single() as Map<*, *>)["errorCode"])
        assertTrue(picker.isFinishing)
    }
}
