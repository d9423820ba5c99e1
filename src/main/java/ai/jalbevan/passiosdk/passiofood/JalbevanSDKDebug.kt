/*
 * Declares debug-only controls for the food SDK: start and stop calls for several detection modes,
 * each start taking its own listener type, plus a configure overload with an optional test
 * argument and switches for version, dev mode, box filtering and frame averaging.
 */
package ai.jalbevan.passiosdk.passiofood

import android.content.Context
import android.util.Size

interface JalbevanSDKDebug {

    fun startCropObjectDetection(objectDetectionListener: ObjectDetectionListener)

    fun stopCropObjectDetection()

    fun stopCropObjectDetectionWithVoting()

    fun startObjectDetection(objectDetectionListener: ObjectDetectionListener)

    fun stopObjectDetection()

    fun startLogoDetection(objectDetectionListener: ObjectDetectionListener)

    fun stopLogoDetection()

    fun startOCR(ocrListener: OCRListener)

    fun stopOCR()

    fun startBarcodeDetection(barcodeDetectionListener: BarcodeDetectionListener)

    fun stopBarcodeDetection()

    fun startHierarchicalDetection(classificationListener: ClassificationListener)

    fun stopHierarchicalDetection()

    fun setCurrentVersion(version: Int)

    /**
     * A positional third argument binds to withTest, so callers that skip it must name onSDKError;
     * a single trailing lambda binds to onSDKReady, not onSDKError.
     */
    fun configure(
        context: Context,
        developerKey: String,
        withTest: String? = null,
        onSDKError: (String) -> Unit,
        onSDKReady: () -> Unit = {})

    fun getFrameSize(): Size?

    fun setDevMode(enabled: Boolean)

    fun changeBoundingBoxFilter(mode: Int?)

    fun enableFrameAveraging(enabled: Boolean)
}
