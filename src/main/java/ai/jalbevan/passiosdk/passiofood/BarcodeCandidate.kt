/*
 * Holds one detected barcode string and where it appears in the image.
 */
package ai.jalbevan.passiosdk.passiofood

import android.graphics.RectF

data class BarcodeCandidate(
    val barcode: String,
    val boundingBox: RectF
)
