/*
 * Hosts the food recognizer screen. It lays the window out edge to edge under a transparent status
 * bar and applies the language from the RecognitionConfig passed in the intent, or the default
 * config when none is passed. Only then does it inflate the layout. RecognizerFragment is shown
 * once camera permission is held, and the permission is requested first when it is missing. A
 * denial closes the activity, and every close goes through finish, which reports a dismissal to
 * the plugin's pending result when one is set.
 */
package co.telrimex.jalbevan_flutter.activities

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import co.telrimex.jalbevan_flutter.JalbevanFlutterPlugin
import co.telrimex.jalbevan_flutter.R
import co.telrimex.jalbevan_flutter.fragments.RecognizerFragment
import co.telrimex.jalbevan_flutter.helpers.LocaleHelper
import co.telrimex.jalbevan_flutter.models.JalbevanErrorCodes
import co.telrimex.jalbevan_flutter.models.JalbevanFailure
import co.telrimex.jalbevan_flutter.models.RecognitionConfig

/**
 * Request code matched in onRequestPermissionsResult, so that other permission replies are
 * ignored.
 */
private const val REQUEST_CODE_PERMISSIONS = 789
private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)

class JalbevanActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // These flags let the content extend under the status bar; the transparent colour on the
        // next line makes that area show the content.
        window?.decorView?.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT

        val config = intent.getParcelableExtra<RecognitionConfig>(RecognizerFragment.FRAG_ARGS) ?: RecognitionConfig.byDefault()
        // Must run before setContentView so that strings inflated from the layout use the chosen
        // language.
        LocaleHelper.setLocale(this, config.language)
        setContentView(R.layout.activity_jalbevan)


        if (!hasPermissions()) {
            ActivityCompat.requestPermissions(
                this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS
            )
        } else {
            onCameraPermissionGranted()
        }
    }

    // Only REQUEST_CODE_PERMISSIONS is handled. The outcome is read again from checkSelfPermission
    // rather than from grantResults.
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        when (requestCode) {
            REQUEST_CODE_PERMISSIONS -> if (allPermissionsGranted()) {
                onCameraPermissionGranted()
            } else {
                onCameraPermissionDenied()
            }
        }
    }

    private fun hasPermissions(): Boolean {
        return REQUIRED_PERMISSIONS.all {
            ContextCompat.checkSelfPermission(
                this, it
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun allPermissionsGranted(): Boolean {
        return REQUIRED_PERMISSIONS.all {
            ContextCompat.checkSelfPermission(
                this, it
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun onCameraPermissionDenied() {
        finish()
    }

    private fun onCameraPermissionGranted() {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // Replace, rather than add, means a second grant swaps in a fresh fragment instead of
        // stacking one. The commit is asynchronous.
        fragmentTransaction.replace(R.id.mainFragmentContainer, RecognizerFragment())
        fragmentTransaction.commit()
    }

    // A picker that closes before it has answered (camera permission denied, back before the
    // camera page) answers as dismissed; one that has answered is left as it is.
    override fun finish() {
        // The dismissal is sent only when the plugin's result holder is non-null. super.finish
        // runs in every case.
        JalbevanFlutterPlugin.recognitionSingleResult?.success(
            JalbevanFailure(JalbevanErrorCodes.DISMISSED_BY_USER, "User closed the page").toJson()
        )
        super.finish()
    }

    private fun onJalbevanSDKReady() {
        Log.i(JalbevanActivity::class.java.simpleName, "Jalbevan SDK ready")
    }

    private fun onJalbevanSDKError(errorMessage: String?) {
        // A null message is logged as an empty string.
        Log.e(JalbevanActivity::class.java.simpleName, errorMessage.orEmpty())
    }
}
