/*
 * Builds nested primitive arrays of the given sizes and fills each element by calling an
 * initializer with its indices, which gives zero by default.
 */
package ai.jalbevan.passiosdk.core.utils

object DimenUtil {
    /**
     * A negative size makes the array constructors throw NegativeArraySizeException.
     */
    fun init3DFloatArray(
        dim1: Int,
        dim2: Int,
        dim3: Int,
        init: (Int, Int, Int) -> Float = { _, _, _ -> 0f }
    ): Array<Array<FloatArray>> {
        // Outer slots start as empty placeholders, and each one is replaced by a newly filled row,
        // so no rows are shared.
        var temp = Array<Array<FloatArray>>(dim1) { arrayOf() }
        repeat(dim1) { i ->
            var tempDim1 = Array<FloatArray>(dim2) { floatArrayOf() }
            repeat(dim2) { j ->
                var tempDim2 = FloatArray(dim3) { 0.0f }
                // init is called once per element in row-major order, i then j then k, so sizes 2,
                // 3 and 4 mean 24 calls.
                repeat(dim3) { k ->
                    tempDim2[k] = init(i, j, k)
                }
                tempDim1[j] = tempDim2
            }
            temp[i] = tempDim1
        }
        return temp
    }

    fun init2DFloatArray(
        dim1: Int,
        dim2: Int,
        init: (Int, Int) -> Float = { _, _ -> 0f }
    ): Array<FloatArray> {
        var temp = Array<FloatArray>(dim1) { floatArrayOf() }
        repeat(dim1) { i ->
            var tempDim1 = FloatArray(dim2) { 0.0f }
            repeat(dim2) { j ->
                tempDim1[j] = init(i, j)
            }
            temp[i] = tempDim1
        }
        return temp
    }

    fun init2DIntArray(
        dim1: Int,
        dim2: Int,
        init: (Int, Int) -> Int = { _, _ -> 0 }
    ): Array<IntArray> {
        var temp = Array<IntArray>(dim1) { intArrayOf() }
        repeat(dim1) { i ->
            var tempDim1 = IntArray(dim2) { 0 }
            repeat(dim2) { j ->
                tempDim1[j] = init(i, j)
            }
            temp[i] = tempDim1
        }
        return temp
    }

    fun init2DByteArray(
        dim1: Int,
        dim2: Int?,
        init: (Int, Int) -> Byte = { _, _ -> 0 }
    ): Array<ByteArray?> {
        var temp = Array<ByteArray?>(dim1) { null }
        repeat(dim1) { i ->
            var tempDim1: ByteArray? = null
            // A null dim2 leaves every row null, so the result holds dim1 nulls rather than empty
            // rows.
            dim2?.let {
                tempDim1 = ByteArray(dim2) { 0 }
                repeat(dim2) { j ->
                    tempDim1!![j] = init(i, j)
                }
            }
            temp[i] = tempDim1
        }
        return temp
    }
}
