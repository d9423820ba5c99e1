/*
 * Defines the camera contract that concrete proxies implement. Callers pass in a view provider and
 * a frame listener through setters, can set the time between frames, and then start the camera and
 * adjust flash, focus and aspect ratio. Subclasses read this shared state from the protected
 * fields. Both references stay null until their setters run.
 */
package ai.jalbevan.passiosdk.core.camera

import android.util.Size
import androidx.camera.core.ImageProxy

abstract class JalbevanCameraProxy {

    protected var jalbevanCameraViewProvider: JalbevanCameraViewProvider? = null
    protected var jalbevanCameraListener: JalbevanCameraListener? = null

    /**
     * Starts at 1000 and changes only through setTimeBetweenFrames or a subclass.
     */
    protected var frameTime = 1000L

    fun setCameraViewProvider(
        jalbevanCameraViewProvider: JalbevanCameraViewProvider,
    ) {
        this.jalbevanCameraViewProvider = jalbevanCameraViewProvider
    }

    fun setCameraListener(
        jalbevanCameraListener: JalbevanCameraListener
    ) {
        this.jalbevanCameraListener = jalbevanCameraListener
    }

    fun setTimeBetweenFrames(
        time: Long
    ) {
        this.frameTime = time
    }

    /**
     * onCameraReady lets the caller act once the implementation reports the camera is up.
     */
    abstract fun startCamera(
        displayRotation: Int,
        onCameraReady: () -> Unit
    )

    abstract fun enableFlashlight(
        enable: Boolean
    )

    abstract fun runOnCameraThread(
        criticalCameraOperation: Runnable
    )

    abstract fun getPreviewSize(): Size

    abstract fun getFrameSize(): Size

    abstract fun enableTapToFocus()

    abstract fun changeAspectRatio(
        displayRotation: Int,
        aspectRatio: Int,
        onCameraReady: () -> Unit
    )

    abstract fun getSensorRotation(): Int?

    interface JalbevanCameraListener {

        fun analyzeImage(
            imageProxy: ImageProxy
        )

    }
}
