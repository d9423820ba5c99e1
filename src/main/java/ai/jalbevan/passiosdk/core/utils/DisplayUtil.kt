/*
 * Maps a Surface rotation constant to its angle in degrees.
 */
package ai.jalbevan.passiosdk.core.utils

import android.view.Surface

object DisplayUtil {
    fun displayRotationToAngle(rotation: Int): Int {
        // ROTATION_180 and any unknown value fall to the else branch and give 0.
        return when (rotation) {
            Surface.ROTATION_90 -> {
                90
            }

            Surface.ROTATION_270 -> {
                270
            }

            else -> 0
        }
    }
}
