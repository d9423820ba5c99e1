/*
 * Hosts a CameraX PreviewView that fills this frame and passes it, with a lifecycle owner, to the
 * SDK through the JalbevanCameraViewProvider callbacks. setLifecycleOwner has to be called first:
 * it stores the owner and asks JalbevanSDK.instance to start the camera. Only after that can the
 * SDK use requestPreviewView and requestCameraLifecycleOwner.
 */
package ai.jalbevan.passiosdk.passiofood.view

import ai.jalbevan.passiosdk.core.camera.JalbevanCameraViewProvider
import ai.jalbevan.passiosdk.passiofood.JalbevanSDK
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner

/**
 * View which displays the JalbevanSDK camera feed to the user.
 */
class JalbevanCameraView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), JalbevanCameraViewProvider {

    private val previewView = PreviewView(context, attrs, defStyleAttr)
    private var lifecycleOwner: LifecycleOwner? = null

    /**
     * Stops repeated setLifecycleOwner calls from starting the camera more than once.
     */
    private var cameraStarted = false

    init {
        addView(previewView)
        // addView gives the preview default layout params, which are then widened here so it fills
        // the frame.
        previewView.layoutParams.apply {
            width = LayoutParams.MATCH_PARENT
            height = LayoutParams.MATCH_PARENT
        }
    }

    fun setLifecycleOwner(lifecycleOwner: LifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner
        if (!cameraStarted) {
            JalbevanSDK.instance.startCamera(this)
            cameraStarted = true
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (this.lifecycleOwner != null && !cameraStarted) {
            JalbevanSDK.instance.startCamera(this)
        }
    }

    override fun requestPreviewView(): PreviewView = previewView

    /**
     * The !! throws if setLifecycleOwner has not been called yet.
     */
    override fun requestCameraLifecycleOwner(): LifecycleOwner = lifecycleOwner!!
}
