/*
 * Turns a failed text recognition into empty results: an empty raw string, then no match with
 * score zero.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

import com.google.android.gms.tasks.OnFailureListener

internal class OcrFailureListener(
    private val onTextRecognized: (String) -> Unit,
    private val onOCRResult: (String?, Float) -> Unit
) : OnFailureListener {

    override
    fun onFailure(it: Exception) {
        onTextRecognized.invoke("")
        onOCRResult.invoke(null, 0.0f)
    }

}
