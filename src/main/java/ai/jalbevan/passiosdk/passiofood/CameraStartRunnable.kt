/*
 * Starts the camera for a given display rotation and, once the camera reports ready, passes the
 * preview frame size and sensor rotation to the recognizer.
 */
package ai.jalbevan.passiosdk.passiofood

import ai.jalbevan.passiosdk.core.utils.JalbevanLog

internal class CameraStartRunnable(private val impl: JalbevanSDKImpl,
                                   private val displayRotation: Int,
                                   private val tapToFocus: Boolean
) : Runnable {

    override fun run() {
        impl.cameraProxy.startCamera(displayRotation) {
            val width = impl.cameraProxy.getFrameSize().width
            val height = impl.cameraProxy.getFrameSize().height
            // A null sensor rotation is treated as 0 degrees.
            val rotationDegrees = impl.cameraProxy.getSensorRotation() ?: 0
            JalbevanLog.d(impl::class.java.simpleName, "Camera ready, preview: ${width}x${height}, rotation: $rotationDegrees")
            impl.jalbevanRecognizer.setFrameSize(width, height, rotationDegrees)
        }

        // Tap to focus is requested right after startCamera is called, not from inside the ready
        // callback.
        if (tapToFocus)
            impl.cameraProxy.enableTapToFocus()
    }
}
