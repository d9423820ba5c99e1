/*
 * Each camera frame is cut to a fixed 300x300 region, converted to an ARGB bitmap and sent to the
 * object detector on the recognition queue, with results posted to a listener on the main thread.
 * The listener lives in an atomic reference that start and stop set and clear. analyzeImage reads
 * it once per frame and reads it again on the main thread before delivering. Frames that arrive
 * before the recognizer is ready, or at an unexpected size, are closed on the camera thread.
 * runCropVoting builds on the same detection by classifying the largest box and voting on the
 * result.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

import ai.jalbevan.passiosdk.core.camera.JalbevanCameraProxy
import ai.jalbevan.passiosdk.core.os.ProcessingQueue
import ai.jalbevan.passiosdk.core.utils.ImageUtils
import ai.jalbevan.passiosdk.passiofood.DebugCandidate
import ai.jalbevan.passiosdk.passiofood.DetectedCandidate
import ai.jalbevan.passiosdk.passiofood.ObjectDetectionCandidate
import ai.jalbevan.passiosdk.passiofood.ObjectDetectionListener
import ai.jalbevan.passiosdk.passiofood.JalbevanSDK
import ai.jalbevan.passiosdk.passiofood.file.JalbevanFoodFileManager

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Handler

import androidx.camera.core.ImageProxy

import java.util.concurrent.atomic.AtomicReference

internal class JalbevanCropRecognizer(
        cameraProxy: JalbevanCameraProxy,
        recognitionQueue: ProcessingQueue,
        mainThreadHandler: Handler,
        fileManager: JalbevanFoodFileManager) :
        JalbevanRecognizer(cameraProxy, recognitionQueue, mainThreadHandler, fileManager) {

    /**
     * Holds the active listener, or null when stopped, so the analyzer and the main-thread post
     * see changes made from other threads.
     */
    private val cropObjectDetectionListener = AtomicReference<ObjectDetectionListener?>()

    fun startCropObjectDetection(objectDetectionListener: ObjectDetectionListener) {
        cropObjectDetectionListener.set(objectDetectionListener)
    }

    fun stopCropObjectDetection() {
        cropObjectDetectionListener.set(null)
    }

    override fun analyzeImage(imageProxy: ImageProxy) {
        // A frame must always be closed, even when skipped, or the camera stops delivering new
        // ones.
        if (!isReady.get()) {
            cameraProxy.runOnCameraThread {
                imageProxy.close()
            }
            return
        }

        // Only frames matching frameWidth and frameHeight are processed, because the crop below
        // uses fixed offsets and sizes.
        if (imageProxy.width != frameWidth || imageProxy.height != frameHeight) {
            cameraProxy.runOnCameraThread {
                imageProxy.close()
            }
            return
        }

        val cropObjectDetectionListener = cropObjectDetectionListener.get()
        // Starts at 1 for this synchronous path, which ends with the tryCloseImage call at the
        // bottom.
        resourcesAnalyzingImage.set(1)

        rgbBytes = IntArray(imageProxy.width * imageProxy.height)

        val planes = imageProxy.planes
        ImageUtils.imageProxyToYUV(planes, yuvBytes)

        val yRowStride = planes[0].rowStride
        val uvRowStride = planes[1].rowStride
        val uvPixelStride = planes[1].pixelStride
        // Output buffers are sized for a 300x300 crop.
        val croppedY = ByteArray(300 * 300)
        val croppedU = ByteArray(300 * 150)
        val croppedV = ByteArray(300 * 150)
        // The region is cut from the fixed offsets 30 and 90, with a size of 300 by 300, in the
        // source frame.
        ImageUtils.cropYUV420(
                yuvBytes[0]!!,
                yuvBytes[1]!!,
                yuvBytes[2]!!,
                yRowStride,
                uvRowStride,
                uvPixelStride,
                imageProxy.width,
                imageProxy.height,
                30,90,300,300,
                croppedY, croppedU, croppedV
        )

        val croppedCameraFrame = IntArray(300 * 300)


        ImageUtils.convertYUV420ToARGB8888CPP(
                croppedY, croppedU, croppedV, 300, 300, 300, 300,
                uvPixelStride, croppedCameraFrame
        )

        val image = Bitmap.createBitmap(croppedCameraFrame, 300, 300, Bitmap.Config.ARGB_8888)
        // The listener is read once at the start of the frame, so detection runs only if one was
        // set by then and a detector is loaded. The extra count covers the asynchronous callback's
        // own tryCloseImage.
        if (cropObjectDetectionListener != null && modelHolder.objectDetector != null) {
            resourcesAnalyzingImage.incrementAndGet()
            runCropObjectDetection(
                    image,
                    imageProxy.imageInfo.rotationDegrees
            ) { candidates ->

                tryCloseImage(imageProxy, image)
                mainThreadHandler.post {
                    // Reading the reference again means a stopCropObjectDetection call made during
                    // detection suppresses delivery.
                    val listener = this@JalbevanCropRecognizer.cropObjectDetectionListener.get()
                    listener?.onObjectDetectionResult(candidates)
                }
            }
        }
        tryCloseImage(imageProxy, image)
    }

    /**
     * Runs detection on the frame, crops the largest box, classifies it with the hnn detector and
     * votes. An empty list means nothing was detected, while null means boxes were found but
     * voting chose no candidate.
     */
    private fun runCropVoting(
            image: Bitmap,
            rotation: Int,
            onResult: (List<DetectedCandidate>?) -> Unit
    ) {
        runCropObjectDetection(image, rotation) { objectDetectionResults ->
            if (objectDetectionResults.isEmpty()) {
                onResult(listOf())
                return@runCropObjectDetection
            }

            // Choose detected bounding box with the biggest size
            val boundingBox = objectDetectionResults.maxByOrNull {
                it.boundingBox.width() * it.boundingBox.height()
            }!!

            // Crop the image to the best square bounding box and rotate it
            val square = ImageUtils.findBestBoundingBoxIn(boundingBox.boundingBox, image.width, 260)
            val rotationMatrix = Matrix().apply {
                postRotate(rotation.toFloat())
            }
            // The crop is rotated upright in the same call, so the classifier sees the same
            // orientation the detector did.
            val croppedImage = Bitmap.createBitmap(image, square.left, square.top, square.width(), square.height(), rotationMatrix, true)

            // Get result
            val (food, hnnResult) = modelHolder.hnnDetector!!.recognizeImage(croppedImage)

            // Do voting to get more accurate result
            val candidate = votingLayer.vote(boundingBox, food, food)

            // In case no candidate for image was selected send null
            if (candidate == null) {
                onResult(null)
                return@runCropObjectDetection
            }

            val debugOutput = DebugCandidate(
                    candidate,
                    boundingBox,
                    food,
                    hnnResult,
                    croppedImage
            )

            onResult(listOf(debugOutput))
        }
    }

    /**
     * The body runs on recognitionQueue, so onDetectionResult is called on that queue's thread,
     * not the caller's.
     */
    private fun runCropObjectDetection(
            image: Bitmap,
            rotation: Int,
            onDetectionResult: (List<ObjectDetectionCandidate>) -> Unit
    ) {
            recognitionQueue.postJob {


                val rotationMatrix = Matrix().apply {
                    postRotate(rotation.toFloat())
                }


                // Built with -rotation to map boxes found in the rotated bitmap back into the
                // unrotated 360x360 frame space.
                val frameToCropTransformOut = ImageUtils.getTransformationMatrix(360, 360, 360, 360, -rotation, true)


                val rotatedBitmap = Bitmap.createBitmap(
                        image,
                        0,
                        0,
                        image.width,
                        image.height,
                        rotationMatrix,
                        true
                )

                val detectionResults = modelHolder.objectDetector!!.recognizeImage(rotatedBitmap)
                        .filter { detection -> detection.confidence >= JalbevanSDK.minimumConfidence() }
                        .map { detection ->
                            val box = detection.boundingBox
                            // mapRect changes the box in place, so each returned detection carries
                            // the transformed rectangle.
                            frameToCropTransformOut.mapRect(box)
                            detection
                        }
                // An optional strategy may further reduce the list; with no strategy, all
                // confident detections pass through.
                val filteredFrames = objectDetectionStrategy?.process(detectionResults)
                        ?: detectionResults


                // Only the rotated copy is recycled here, and the input bitmap is left for
                // tryCloseImage.
                rotatedBitmap.recycle()

                // Pass final results to the callback
                onDetectionResult(filteredFrames)

        }
    }
}
