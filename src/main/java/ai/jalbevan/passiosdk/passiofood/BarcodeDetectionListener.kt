/*
 * Callback that delivers barcode detection results as a list of BarcodeCandidate.
 */
package ai.jalbevan.passiosdk.passiofood

interface BarcodeDetectionListener {
    fun onBarcodeResult(barcodes: List<BarcodeCandidate>)
}
