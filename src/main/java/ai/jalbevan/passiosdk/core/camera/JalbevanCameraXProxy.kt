/*
 * Runs the device's back camera through CameraX, showing a preview in the view the provider
 * supplies and passing analysis frames to the camera listener. startCamera gets the process camera
 * provider asynchronously, builds a preview and an image-analysis use case with the same target
 * ratio, and binds both to the provider's lifecycle owner on the main thread. The analyzer thins
 * frames by frameTime on a single background executor, which runOnCameraThread also uses. Sizes,
 * sensor rotation, focus and torch all read the Camera saved by the last successful bind.
 * changeAspectRatio stores a ratio and rebinds.
 */
package ai.jalbevan.passiosdk.core.camera

import ai.jalbevan.passiosdk.core.utils.JalbevanLog
import android.annotation.SuppressLint
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.MotionEvent
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfoUnavailableException
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The screen's ratio is snapped to whichever of these two values it is nearer.
 */
private const val RATIO_4_3_VALUE = 4.0 / 3.0

private const val RATIO_16_9_VALUE = 16.0 / 9.0

internal class JalbevanCameraXProxy : JalbevanCameraProxy() {

    private var cameraProvider: ProcessCameraProvider? = null

    private var camera: Camera? = null

    /**
     * Null until changeAspectRatio sets it; until then the screen's ratio is used.
     */
    private var captureAspectRatio: Int? = null

    private val lensFacing: Int = CameraSelector.LENS_FACING_BACK

    /**
     * Both sizes are set only after a successful bind, so the getters return 0x0 before that.
     */
    private var cameraFrameSize: Size? = null

    private var cameraPreviewSize: Size? = null

    /**
     * One thread runs the analyzer and runOnCameraThread tasks in turn, so a queued task waits
     * behind the frame being analyzed.
     */
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private inner class CameraAnalyzer : ImageAnalysis.Analyzer {

        // Starts at zero, so the first frame always passes the frame-time check.
        private var lastAnalyzedTimestamp = 0L

        @SuppressLint("UnsafeOptInUsageError")
        override fun analyze(image: ImageProxy) {

            if (image.image == null) {
                image.close()
                return
            }

            val currentTimestamp = System.currentTimeMillis()

            // Drop frames that arrive faster than the configured frame time
            if (currentTimestamp - lastAnalyzedTimestamp < frameTime) {
                image.close()
                return
            }

            lastAnalyzedTimestamp = currentTimestamp
            // Without a listener the frame is closed here, as no one else will close it.
            jalbevanCameraListener?.analyzeImage(image) ?: image.close()
        }
    }


    @SuppressLint("RestrictedApi")
    override fun startCamera(displayRotation: Int, onCameraReady: () -> Unit) {

        // Returns without calling onCameraReady.
        if (jalbevanCameraViewProvider == null) {
            return
        }

        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(lensFacing)
            .build()

        val cameraProviderFuture = ProcessCameraProvider
            .getInstance(jalbevanCameraViewProvider!!.requestPreviewView().context)

        // The listener runs on the main executor once the provider future completes.
        cameraProviderFuture.addListener({

            cameraProvider = cameraProviderFuture.get()
            // Unbinding first lets a second call, such as from changeAspectRatio, replace the
            // earlier use cases instead of adding to them.
            cameraProvider!!.unbindAll()

            val metrics = DisplayMetrics().also {
                jalbevanCameraViewProvider!!.requestPreviewView().display.getRealMetrics(it)
            }

            // A ratio from changeAspectRatio takes priority over the display's real size.
            val ratio = captureAspectRatio ?: aspectRatio(metrics.widthPixels, metrics.heightPixels)

            // Preview and analysis request the same target ratio
            val preview = Preview.Builder()
                .setTargetRotation(displayRotation)
                .setTargetAspectRatio(ratio)
                .build()

            jalbevanCameraViewProvider!!.requestPreviewView()
                .implementationMode = PreviewView.ImplementationMode.PERFORMANCE

            preview.setSurfaceProvider(
                jalbevanCameraViewProvider!!.requestPreviewView().surfaceProvider
            )

            val cameraFrameAnalyzer = ImageAnalysis.Builder()
                .setTargetRotation(displayRotation)
                .setTargetAspectRatio(ratio)
                .build()
                .also {
                    it.setAnalyzer(
                        cameraExecutor,
                        CameraAnalyzer()
                    )
                }

            // If binding throws, onCameraReady is not called and camera and the two sizes keep
            // their earlier values.
            try {
                camera = cameraProvider!!.bindToLifecycle(
                    jalbevanCameraViewProvider!!.requestCameraLifecycleOwner(),
                    cameraSelector,
                    preview,
                    cameraFrameAnalyzer
                )

                // These resolutions are read after bindToLifecycle has attached surfaces to the
                // use cases.
                cameraFrameSize = cameraFrameAnalyzer.attachedSurfaceResolution
                cameraPreviewSize = preview.attachedSurfaceResolution

                JalbevanLog.i(
                    this::class.java.simpleName,
                    "Frame size: $cameraFrameSize, preview size: $cameraPreviewSize"
                )
                onCameraReady()

            } catch (e: Exception) {
                Log.e(
                    JalbevanCameraXProxy::class.java.simpleName,
                    "Use case binding failed",
                    e
                )
            }

        }, ContextCompat.getMainExecutor(jalbevanCameraViewProvider!!.requestPreviewView().context))
    }


    /**
     * max over min makes orientation irrelevant. For 1080x2340 the ratio is 2.167, 0.833 from 4:3
     * and 0.389 from 16:9, so 16:9 wins; ties go to 4:3.
     */
    private fun aspectRatio(width: Int, height: Int): Int {
        val previewRatio = max(width, height).toDouble() / min(width, height)
        if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE)) {
            return AspectRatio.RATIO_4_3
        }
        return AspectRatio.RATIO_16_9
    }


    override fun changeAspectRatio(
        displayRotation: Int,
        aspectRatio: Int,
        onCameraReady: () -> Unit,
    ) {
        // Stored so that later startCamera calls keep this ratio.
        captureAspectRatio = aspectRatio
        startCamera(displayRotation, onCameraReady)
    }


    override fun runOnCameraThread(task: Runnable) {
        cameraExecutor.submit(task)
    }


    @SuppressLint("RestrictedApi")
    override fun getSensorRotation(): Int? {
        // Null until a bind has succeeded.
        return camera?.cameraInfo?.sensorRotationDegrees
    }


    override fun getFrameSize(): Size {
        return cameraFrameSize ?: Size(0, 0)
    }


    override fun getPreviewSize(): Size {
        return cameraPreviewSize ?: Size(0, 0)
    }


    override fun enableTapToFocus() {
        val previewView = jalbevanCameraViewProvider?.requestPreviewView() ?: return
        previewView.setOnTouchListener { _, motionEvent ->

            when (motionEvent.action) {

                // Consuming DOWN is what lets the view receive the matching UP.
                MotionEvent.ACTION_DOWN -> {
                    return@setOnTouchListener true
                }

                MotionEvent.ACTION_UP -> {

                    // The preview view's factory maps view coordinates through its crop and
                    // rotation onto the sensor.
                    val factory = previewView.meteringPointFactory

                    val meteringPoint = factory.createPoint(
                        motionEvent.x,
                        motionEvent.y
                    )

                    try {
                        // Does nothing if no camera is bound.
                        camera?.cameraControl?.startFocusAndMetering(
                            FocusMeteringAction.Builder(
                                meteringPoint,
                                FocusMeteringAction.FLAG_AF
                            ).disableAutoCancel().build()
                        )
                    } catch (e: CameraInfoUnavailableException) {
                        Log.e(
                            JalbevanCameraXProxy::class.java.simpleName,
                            "Cannot access camera, manual focus failed",
                            e
                        )
                    }

                    return@setOnTouchListener true
                }

                else -> return@setOnTouchListener false
            }


        }
    }


    override fun enableFlashlight(enabled: Boolean) {
        // Ignored while no camera is bound.
        camera?.cameraControl?.enableTorch(enabled)
    }


    protected fun finalize() {
        // shutdown lets tasks already submitted finish but stops the executor from taking new
        // ones.
        cameraExecutor.shutdown()
    }
}
