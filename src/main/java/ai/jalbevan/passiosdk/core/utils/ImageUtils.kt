/*
 * Holds stateless geometry and pixel helpers for camera frames: a matrix that maps one frame onto
 * another, copying CameraX planes into reusable arrays, cropping YUV 420 data and turning it into
 * ARGB ints, and fitting boxes inside an image. The YUV functions take the strides the planes
 * report, and the caller supplies output arrays large enough.
 */
package ai.jalbevan.passiosdk.core.utils

import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import androidx.camera.core.ImageProxy
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object ImageUtils {

    /**
     * A matrix from a source frame to a destination frame, rotated by [applyRotation] degrees (a
     * multiple of 90) around the centre; with [maintainAspectRatio] both axes scale alike so
     * that the destination is filled.
     */
    fun getTransformationMatrix(
        srcWidth: Int,
        srcHeight: Int,
        dstWidth: Int,
        dstHeight: Int,
        applyRotation: Int,
        maintainAspectRatio: Boolean
    ): Matrix {
        val matrix = Matrix()
        if (applyRotation != 0) {
            // The rotation turns about the source centre. The centre is moved to the origin,
            // rotated and scaled there, then moved to the destination centre. Without a rotation
            // nothing is translated and scaling keeps 0,0 fixed.
            matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f)
            matrix.postRotate(applyRotation.toFloat())
        }
        // At 90, 270 or -90 degrees the sides swap, since (90 + 90) % 180 is 0. At 0 or 180 they
        // do not, since (0 + 90) % 180 is 90. For example, 640x480 rotated 90 degrees into 480x640
        // needs no scaling.
        val transpose = (abs(applyRotation) + 90) % 180 == 0
        val inWidth = if (transpose) srcHeight else srcWidth
        val inHeight = if (transpose) srcWidth else srcHeight
        if (inWidth != dstWidth || inHeight != dstHeight) {
            val scaleFactorX = dstWidth / inWidth.toFloat()
            val scaleFactorY = dstHeight / inHeight.toFloat()
            if (maintainAspectRatio) {
                // The larger factor fills the destination and crops the other side: 640x480 into
                // 300x300 scales by max(0.469, 0.625) = 0.625.
                val scaleFactor = max(scaleFactorX, scaleFactorY)
                matrix.postScale(scaleFactor, scaleFactor)
            } else {
                matrix.postScale(scaleFactorX, scaleFactorY)
            }
        }
        if (applyRotation != 0) {
            matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f)
        }
        return matrix
    }

    /**
     * Copies each plane of a camera frame into [yuvBytes] (Y, U, V), allocating what is missing.
     */
    fun imageProxyToYUV(planes: Array<ImageProxy.PlaneProxy>, yuvBytes: Array<ByteArray?>) {
        for (i in planes.indices) {
            val buffer = planes[i].buffer
            buffer.rewind()
            // A plane's array is replaced only when its size differs from the buffer's capacity,
            // so frames of the same size reuse it.
            if (yuvBytes[i]?.size != buffer.capacity()) {
                yuvBytes[i] = ByteArray(buffer.capacity())
            }
            buffer.get(yuvBytes[i]!!, 0, min(buffer.remaining(), yuvBytes[i]!!.size))
        }
    }

    /**
     * Copies the [cropWidth] x [cropHeight] part at ([left], [top]) of a YUV 420 frame; the crop's
     * Y rows and chroma rows are [cropWidth] bytes apart, chroma keeping [uvPixelStride].
     */
    fun cropYUV420(
        y: ByteArray, u: ByteArray, v: ByteArray,
        yRowStride: Int, uvRowStride: Int, uvPixelStride: Int,
        width: Int, height: Int,
        left: Int, top: Int, cropWidth: Int, cropHeight: Int,
        yOut: ByteArray, uOut: ByteArray, vOut: ByteArray
    ) {
        // Rows and columns are cut to what lies inside the frame; output past that stays
        // unwritten.
        val rows = min(cropHeight, height - top)
        val columns = min(cropWidth, width - left)
        for (row in 0 until rows) {
            System.arraycopy(y, (top + row) * yRowStride + left, yOut, row * cropWidth, columns)
        }
        // Chroma has half the rows and columns. A row of columns/2 samples spans columns/2 *
        // uvPixelStride bytes, capped at cropWidth, the output row spacing. For example, 100
        // columns with stride 2 give 100 bytes.
        val uvLength = min(cropWidth, (columns / 2) * uvPixelStride)
        for (row in 0 until rows / 2) {
            val from = ((top / 2) + row) * uvRowStride + (left / 2) * uvPixelStride
            // The copy is cut to fit the smaller chroma array, and the loop stops once nothing
            // fits.
            val length = min(uvLength, min(u.size, v.size) - from)
            if (length <= 0) break
            System.arraycopy(u, from, uOut, row * cropWidth, length)
            System.arraycopy(v, from, vOut, row * cropWidth, length)
        }
    }

    /**
     * Converts a YUV 420 frame to ARGB 8888 pixels (BT.601).
     */
    fun convertYUV420ToARGB8888CPP(
        yData: ByteArray, uData: ByteArray, vData: ByteArray,
        width: Int, height: Int,
        yRowStride: Int, uvRowStride: Int, uvPixelStride: Int,
        out: IntArray
    ) {
        var index = 0
        for (j in 0 until height) {
            val yRow = yRowStride * j
            // Each chroma sample covers a 2x2 luma block, so pixel (i, j) reads chroma row j/2 and
            // sample i/2.
            val uvRow = uvRowStride * (j shr 1)
            for (i in 0 until width) {
                val uvOffset = uvRow + (i shr 1) * uvPixelStride
                out[index++] = yuvToRgb(
                    0xff and yData[yRow + i].toInt(),
                    0xff and uData[uvOffset].toInt(),
                    0xff and vData[uvOffset].toInt()
                )
            }
        }
    }

    private fun yuvToRgb(y: Int, u: Int, v: Int): Int {
        val c = y - 16
        val d = u - 128
        val e = v - 128
        // This is fixed-point maths with coefficients times 256, and +128 rounds before the shift.
        // For example, y=16, u=v=128 gives black, and y=235 gives (298*219 + 128) >> 8 = 255,
        // white.
        val r = ((298 * c + 409 * e + 128) shr 8).coerceIn(0, 255)
        val g = ((298 * c - 100 * d - 208 * e + 128) shr 8).coerceIn(0, 255)
        val b = ((298 * c + 516 * d + 128) shr 8).coerceIn(0, 255)
        return (0xff shl 24) or (r shl 16) or (g shl 8) or b
    }

    /**
     * The square of at least [minSize] (at most [imageSize]) centred on [box], moved inside a
     * square image of [imageSize].
     */
    fun findBestBoundingBoxIn(box: RectF, imageSize: Int, minSize: Int): Rect {
        // Example: a 50x80 box centred at (10,10) with minSize 100 in a 300 image gives side 100.
        // left is 10 - 50 = -40, raised to 0, so the result is 0,0,100,100.
        val side = min(imageSize, max(minSize, max(box.width(), box.height()).toInt()))
        val left = (box.centerX() - side / 2f).toInt().coerceIn(0, imageSize - side)
        val top = (box.centerY() - side / 2f).toInt().coerceIn(0, imageSize - side)
        return Rect(left, top, left + side, top + side)
    }

    /**
     * [box] in whole pixels, kept inside a [width] x [height] image and at least 1 pixel wide and
     * high.
     */
    fun normalizeRectF(box: RectF, width: Int, height: Int): Rect {
        // width and height must be at least 1, or coerceIn throws. A box starting past the right
        // edge of a 400-wide image becomes column 399 to 400.
        val left = box.left.toInt().coerceIn(0, width - 1)
        val top = box.top.toInt().coerceIn(0, height - 1)
        val right = box.right.toInt().coerceIn(left + 1, width)
        val bottom = box.bottom.toInt().coerceIn(top + 1, height)
        return Rect(left, top, right, bottom)
    }
}
