/*
 * Turns each camera frame into an ARGB bitmap and hands it to the recognition passes that are
 * switched on, by listener or enabled flag, and have a loaded model: voted food candidates, object
 * detection, classification, logo, barcode and OCR. Food, logo, barcode and OCR results also feed
 * one AggregateHelper, which is built only when a food listener is registered and is told how many
 * results to wait for. Every launched pass bumps the shared resourcesAnalyzingImage counter and
 * calls tryCloseImage from its callback, and analyzeImage makes one more call at its end to match
 * the count of 1 it starts with.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

import ai.jalbevan.passiosdk.core.camera.JalbevanCameraProxy
import ai.jalbevan.passiosdk.core.os.ProcessingQueue
import ai.jalbevan.passiosdk.core.utils.BitmapUtil
import ai.jalbevan.passiosdk.core.utils.ImageUtils
import ai.jalbevan.passiosdk.passiofood.BarcodeCandidate
import ai.jalbevan.passiosdk.passiofood.DebugCandidate
import ai.jalbevan.passiosdk.passiofood.ObjectDetectionCandidate
import ai.jalbevan.passiosdk.passiofood.file.JalbevanFoodFileManager
import ai.jalbevan.passiosdk.passiofood.utils.AggregateHelper

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.os.Handler

import androidx.camera.core.ImageProxy

class JalbevanDynamicRecognizer
internal constructor(
    cameraProxy: JalbevanCameraProxy,
    recognitionQueue: ProcessingQueue,
    mainThreadHandler: Handler,
    fileManager: JalbevanFoodFileManager,
) :
    JalbevanRecognizer(
        cameraProxy,
        recognitionQueue,
        mainThreadHandler,
        fileManager
    ) {

    // Listeners are read once here to decide which passes to launch, and the callbacks read them
    // again, so a listener removed in between gets nothing.
    override fun analyzeImage(imageProxy: ImageProxy) {
        // Until the recognizer is ready, the frame is only closed on the camera thread, and the
        // counter is left untouched.
        if (!isReady.get()) {
            cameraProxy.runOnCameraThread { imageProxy.close() }
            return
        }
        val objectListener = objectDetectionListener.get()
        val classificationListener = classificationListener.get()
        val logoListener = logoDetectionListener.get()
        val barcodeDetectionListener = barcodeDetectionListener.get()
        val ocrListener = ocrListener.get()
        val foodListener = foodDetectionListener.get()
        resourcesAnalyzingImage.set(1)
        // A fresh buffer of width × height pixels is made for each frame; for example, 640 × 480
        // gives 307,200 ints for the converter's ARGB output.
        rgbBytes = IntArray(imageProxy.width * imageProxy.height)
        val planes = imageProxy.planes
        ImageUtils.imageProxyToYUV(planes, yuvBytes)
        val yRowStride = planes[0].rowStride
        // Both chroma planes are converted using plane 1's row and pixel stride.
        val uvRowStride = planes[1].rowStride
        val uvPixelStride = planes[1].pixelStride
        ImageUtils.convertYUV420ToARGB8888CPP(
            yuvBytes[0]!!,
            yuvBytes[1]!!,
            yuvBytes[2]!!,
            imageProxy.width,
            imageProxy.height,
            yRowStride,
            uvRowStride,
            uvPixelStride,
            rgbBytes!!
        )
        val bitmap = Bitmap.createBitmap(
            rgbBytes!!,
            imageProxy.width,
            imageProxy.height,
            Bitmap.Config.ARGB_8888
        )
        // With logo and OCR enabled and barcode off, waitCount is 1 + 1 + 0 + 1 = 3. Each enabled
        // pass below reports to the helper exactly once, with results or with an empty list or
        // null when its model is missing, so the count and those branches must change together.
        var aggregateHelper: AggregateHelper? = null
        // Food candidates plus one result per enabled logo, barcode and OCR pass
        val waitCount = 1 +
                1 * isLogoEnabled.get().toInt() +
                1 * isBarcodeEnabled.get().toInt() +
                1 * isOCREnabled.get().toInt()
        if (foodListener != null) {
            // The helper gets the frame rotated by the sensor rotation, or unrotated when none is
            // known, while the passes below use the unrotated bitmap or the ImageProxy.
            val rotatedBitmap = BitmapUtil.rotateBitmap(
                bitmap,
                cameraProxy.getSensorRotation()?.toFloat() ?: 0f
            )
            aggregateHelper = AggregateHelper(rotatedBitmap, waitCount, mainThreadHandler, foodDetectionListener)
        }

        // Voting needs both detectors; without either one, the helper still gets an empty food
        // result so it is not left waiting.
        if (modelHolder.objectDetector == null || modelHolder.hnnDetector == null) {
            aggregateHelper?.onFoodCandidates(emptyList(), foodListener)
        } else {
            resourcesAnalyzingImage.incrementAndGet()
            // Maps the full frame onto a 360 × 360 input with no rotation, and cropTransform is
            // its inverse, mapping back to frame coordinates.
            val matrixForCrop = ImageUtils.getTransformationMatrix(bitmap.width, bitmap.height,
                360, 360,0, true
            )
            val cropTransform = Matrix().apply { matrixForCrop.invert(this) }
            runVoting(bitmap, matrixForCrop, cropTransform) { candidates ->
                tryCloseImage(imageProxy, bitmap)
                // Each voting result becomes a DebugCandidate whose object detection part is
                // rebuilt from the ID, confidence and bounding box alone.
                val debugCandidates = mutableListOf<DebugCandidate>()
                candidates.forEach {
                    debugCandidates.add(
                        DebugCandidate(
                            it.votedCandidate,
                            ObjectDetectionCandidate(
                                it.odCandidate.jalbevanID,
                                it.odCandidate.confidence,
                                it.odCandidate.boundingBox
                            ),
                            it.hnnCandidate,
                            it.knnCandidate,
                            it.croppedImage
                        )
                    )
                }
                aggregateHelper?.onFoodCandidates(debugCandidates, foodListener)
            }
        }

        if (objectListener != null && modelHolder.objectDetector != null) {
            resourcesAnalyzingImage.incrementAndGet()
            runObjectDetection(bitmap) {
                tryCloseImage(imageProxy, bitmap)
                mainThreadHandler.post {
                    objectDetectionListener.get()?.onObjectDetectionResult(it)
                }
            }
        }

        if (classificationListener != null && modelHolder.hnnDetector != null) {
            resourcesAnalyzingImage.incrementAndGet()
            runHNNDetection(bitmap) {
                tryCloseImage(imageProxy, bitmap)
                mainThreadHandler.post {
                    // The qualifier is needed because the local classificationListener captured
                    // above shadows the property.
                    this@JalbevanDynamicRecognizer.classificationListener.get()?.onClassificationResult(it)
                }
            }
        }

        if (isLogoEnabled.get()) {
            if (modelHolder.logoDetector == null) {
                aggregateHelper?.onLogoCandidates(emptyList(), foodListener)
            } else {
                resourcesAnalyzingImage.incrementAndGet()
                runLogoDetection(bitmap) {
                    tryCloseImage(imageProxy, bitmap)
                    // The logo result goes straight to the helper, and to the logo listener
                    // through the main thread.
                    aggregateHelper?.onLogoCandidates(it, foodListener)
                    mainThreadHandler.post {
                        logoDetectionListener.get()?.onObjectDetectionResult(it)
                    }
                }
            }
        }

        if (isBarcodeEnabled.get()) {
            if (modelHolder.barcodeDetector == null) {
                aggregateHelper?.onBarcodeCandidates(emptyList(), foodListener)
            } else {
                resourcesAnalyzingImage.incrementAndGet()
                // Barcode and OCR read the ImageProxy itself rather than the bitmap, so the image
                // may be closed only after their callbacks run.
                runBarcodeDetection(imageProxy) {
                    val barcodes = it.map { barcode ->
                        BarcodeCandidate(barcode.displayValue!!, RectF(barcode.boundingBox))
                    }
                    aggregateHelper?.onBarcodeCandidates(barcodes, foodListener)
                    // Unlike the other listeners, this one is called on whatever thread runs the
                    // barcode callback instead of being posted to the main thread.
                    this@JalbevanDynamicRecognizer.barcodeDetectionListener.get()?.onBarcodeResult(barcodes)
                    tryCloseImage(imageProxy, bitmap)
                }
            }
        }

        if (isOCREnabled.get()) {
            if (modelHolder.ocrDetector == null) {
                aggregateHelper?.onOCRCandidate(null, foodListener)
            } else {
                resourcesAnalyzingImage.incrementAndGet()
                // The first callback forwards detected text to the listener. The second delivers
                // the final text and score, and only it reaches the helper and tryCloseImage.
                runOCR(imageProxy,
                    {
                        mainThreadHandler.post {
                            this.ocrListener.get()?.onTextDetected(it)
                        }
                    },
                    { text, score ->
                    aggregateHelper?.onOCRCandidate(text, foodListener)
                    mainThreadHandler.post {
                        this.ocrListener.get()?.onOCRResult(text, score)
                    }
                    tryCloseImage(imageProxy, bitmap)
                })
            }
        }
        // Balances the initial count of 1 set above, so closing the frame then waits only on the
        // pass callbacks still outstanding.
        tryCloseImage(imageProxy, bitmap)
    }
}
