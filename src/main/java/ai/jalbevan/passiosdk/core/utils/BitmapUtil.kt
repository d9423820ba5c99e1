/*
 * Rotates a whole bitmap by any angle into a new bitmap.
 */
package ai.jalbevan.passiosdk.core.utils

import android.graphics.Bitmap
import android.graphics.Matrix

object BitmapUtil {
    fun rotateBitmap(src: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        // A 90-degree turn of a 640x480 source gives a 480x640 bitmap, and filtering smooths
        // angles that are not right angles.
        return Bitmap.createBitmap(
            src,
            0,
            0,
            src.width,
            src.height,
            matrix,
            true
        )
    }
}
