package ai.jalbevan.passiosdk.passiofood

/**
 *  All the candidates detected on the image
 */
data class FoodCandidates(
    /**
     *  Regular food found on the image
     */
    val detectedCandidates: List<DetectedCandidate>? = null,
    /**
     *  Fast food logos found on the image
     */
    val logoCandidates: List<ObjectDetectionCandidate>? = null,
    /**
     *  Barcodes detected on the image
     */
    val barcodeCandidates: List<BarcodeCandidate>? = null,
    /**
     *  OCR codes detected on the image
     */
    val ocrCandidates: List<String>? = null
)
