/*
 * Base fragment that gets camera permission and then starts the SDK camera on itself. Subclasses
 * supply the preview view, and the provider methods hand it to the SDK with this fragment as
 * lifecycle owner. The check runs on each resume, and the system's answer comes back through
 * onRequestPermissionsResult. Either path ends in onCameraReady or onCameraPermissionDenied.
 */
package ai.jalbevan.passiosdk.passiofood.fragment

import ai.jalbevan.passiosdk.core.camera.JalbevanCameraViewProvider
import ai.jalbevan.passiosdk.passiofood.JalbevanSDK

import android.Manifest
import android.content.pm.PackageManager
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner

internal const val REQUEST_CODE_PERMISSIONS = 581
internal val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)

abstract class JalbevanCameraFragment(private val tapToFocus: Boolean = false) : Fragment(), JalbevanCameraViewProvider {

    abstract fun getPreviewView(): PreviewView

    abstract fun onCameraReady()

    abstract fun onCameraPermissionDenied()

    override fun requestPreviewView(): PreviewView = getPreviewView()

    override fun requestCameraLifecycleOwner(): LifecycleOwner = this

    // This is set after the first request and never reset, so a denied permission is asked for
    // only once per fragment instance.
    private var permissionsRequested = false

    override fun onResume() {
        super.onResume()
        // The result arrives in onRequestPermissionsResult, not here. The permission is asked for
        // once, so a denial does not bring the request back on each resume that follows it.
        if (!hasPermissions()) {
            if (!permissionsRequested) requestPermissions(REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS)
            permissionsRequested = true
        } else onCameraPermissionGranted()
    }

    // Other request codes are ignored. The grant is checked again with the system instead of being
    // read from grantResults.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) onCameraPermissionGranted()
            else onCameraPermissionDenied()
        }
    }

    // This is protected so subclasses can test the permission. requireContext throws if the
    // fragment is not attached.
    protected fun hasPermissions() = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
    }

    private fun allPermissionsGranted() = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
    }

    // This runs on every resume while the permission is held, not only the first time.
    private fun onCameraPermissionGranted() {
        JalbevanSDK.instance.startCamera(this, 0, tapToFocus)
        onCameraReady()
    }
}
