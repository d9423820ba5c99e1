/*
 * Converts detected barcodes into barcode candidates and hands the whole list to the aggregator
 * along with the detection listener.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

import ai.jalbevan.passiosdk.passiofood.BarcodeCandidate
import ai.jalbevan.passiosdk.passiofood.utils.AggregateHelper

import android.graphics.RectF

import com.google.mlkit.vision.barcode.Barcode

class BarcodeCandidatesCallback(
    val aggregateHelper: AggregateHelper,
    val listener: DetectFoodRecognitionListener
) : (List<Barcode>) -> Unit {
    override fun invoke(barcodes: List<Barcode>) {
        // Barcodes without a bounding box are dropped, so three barcodes where one lacks a box
        // yield two candidates. A kept barcode with a null display value throws at the assertion.
        val barcodeCandidates = barcodes.filter {
            it.boundingBox != null
        }.map {
            return@map BarcodeCandidate(it.displayValue!!, RectF(it.boundingBox!!))
        }
        aggregateHelper.onBarcodeCandidates(barcodeCandidates, listener)
    }
}
