/*
 * Reports a failed barcode scan to the result callback as an empty list, discarding the exception.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

import com.google.android.gms.tasks.OnFailureListener
import com.google.mlkit.vision.barcode.Barcode

internal class BarcodeFailureListener(
    private val onResult: (List<Barcode>) -> Unit
) : OnFailureListener {

    override
    fun onFailure(it: Exception) {
        onResult.invoke(emptyList())
    }

}
