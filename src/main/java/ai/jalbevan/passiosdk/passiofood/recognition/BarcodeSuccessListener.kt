package ai.jalbevan.passiosdk.passiofood.recognition

import com.google.android.gms.tasks.OnSuccessListener
import com.google.mlkit.vision.barcode.Barcode

/**
 * Passes the detected barcodes on to the result callback.
 */
internal class BarcodeSuccessListener(
    private val onResult: (List<Barcode>) -> Unit
) : OnSuccessListener<List<Barcode>> {

    override
    /**
     * Forwards the list as given, so an empty result reaches the callback too.
     */
    fun onSuccess(barcodes: List<Barcode>) {
        onResult.invoke(barcodes)
    }

}
