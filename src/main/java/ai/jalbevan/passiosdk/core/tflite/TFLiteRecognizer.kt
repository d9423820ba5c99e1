/*
 * Decrypts an encrypted TensorFlow Lite model in memory and builds an Interpreter over the
 * decrypted buffer. The model comes from app assets when a name is given, otherwise from a file,
 * and construction throws when neither is given. The interpreter uses half the cores and may
 * enable XNNPACK depending on free memory. The init block then allocates the input buffers that
 * subclasses use in recognizeImage.
 */
package ai.jalbevan.passiosdk.core.tflite

import ai.jalbevan.passiosdk.core.aes.CryptoHandler
import ai.jalbevan.passiosdk.core.aes.CryptoIOBuffer
import ai.jalbevan.passiosdk.core.utils.MemoryUtil
import ai.jalbevan.passiosdk.core.utils.JalbevanLog

import android.content.Context
import android.content.pm.FeatureInfo
import android.graphics.Bitmap
import android.util.Size

import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.tensorflow.lite.Interpreter

/**
 * Superclass for all TF Lite recognizers.
 */
abstract class TFLiteRecognizer<T>(
    context: Context,
    modelName: String?,
    modelFile: File?,
    protected val labels: List<String>,
    key1: String,
    key2: String,
    protected val inputSize: Size,
    private val xnnPackThreshold: Long?,
    protected val isQuantized: Boolean = false,
    protected val labelOffset: Int = 0
) {
    companion object {
        /**
         * Uses half the processors by integer division, with a minimum of 1: 8 cores give 4
         * threads, 3 give 1, and 1 gives 1.
         */
        private val NUM_CORES by lazy {
            val cores = Runtime.getRuntime().availableProcessors()
            if (cores > 1) cores / 2 else cores
        }

    }

    /**
     * Built before the init block, because Kotlin runs property initializers and init blocks in
     * declaration order.
     */
    protected val tfLite = if (modelName != null) {

        val cryptoHandler = CryptoHandler.getInstance()
        val inputStream = context.assets.open(modelName)
        // The handler gets the stream's available byte count and both keys, and the size it
        // returns sizes the buffer that receives the whole stream.
        val encryptedSize = cryptoHandler.init(inputStream.available(), key1.toByteArray(), key2.toByteArray())
        val io = CryptoIOBuffer(encryptedSize)
        io.write(inputStream)
        // Skip the 4-byte header before decrypting
        io.outputBuffer.position(4)
        CryptoHandler.getInstance().decryptInMemory(io.buffer, io.outputBuffer)
        // modelFile is passed here as well; the options use it only to name the model in the log,
        // and the name is empty when it is null.
        Interpreter(
            io.buffer,
            getDefaultTFLiteOptions(context, modelFile)
        )

    } else if (modelFile != null) {

        val cryptoHandler = CryptoHandler.getInstance()
        val inputStream = FileInputStream(modelFile)
        val encryptedSize = cryptoHandler.init(
            inputStream.available(),
            key1.toByteArray(),
            key2.toByteArray()
        )
        val io = CryptoIOBuffer(encryptedSize)
        io.write(inputStream)
        io.outputBuffer.position(4)
        CryptoHandler.getInstance().decryptInMemory(io.buffer, io.outputBuffer)
        Interpreter(
            io.buffer,
            getDefaultTFLiteOptions(context, modelFile)
        )

    } else {
        throw IllegalArgumentException("TFLiteRecognizer requires either a model name from the assets or model file from the filesystem.")
    }

    /**
     * Direct buffer in native byte order that holds one inputSize image with three channels.
     */
    protected val imgData: ByteBuffer

    protected val intValues: IntArray

    abstract fun recognizeImage(bitmap: Bitmap): T

    init {
        // Pre-allocate buffers.
        val numBytesPerChannel: Int = if (isQuantized) {
            1 // Quantized
        } else {
            4 // Floating point
        }
        // A 224 by 224 float model needs 224*224*3*4 = 602112 bytes; the quantized model needs
        // 150528.
        imgData =
            ByteBuffer.allocateDirect(1 * inputSize.width * inputSize.height * 3 * numBytesPerChannel)
        imgData.order(ByteOrder.nativeOrder())
        intValues = IntArray(inputSize.width * inputSize.height)
    }


    private fun getDefaultTFLiteOptions(context: Context, file: File?): Interpreter.Options? {
        val tfliteOptions = Interpreter.Options()
        tfliteOptions.setNumThreads(NUM_CORES)

        // Keeps the part before the first dot, so "food.tflite" is logged as "food".
        val modelName = file?.let { it.name.split(".")[0]} ?: ""
        val tag = tfliteOptions::class.java.simpleName

        JalbevanLog.i(tag, "MEMORY INFO for " + modelName)
        MemoryUtil.printMemoryInfo(context)

        // XNNPACK is applied when there is no threshold or enough runtime memory is available
        if (xnnPackThreshold == null) {
            tfliteOptions.setUseXNNPACK(true)
            JalbevanLog.i(tag,"Applied XNN Pack")
        } else if (MemoryUtil.getAvailableRuntimeMemory() > xnnPackThreshold) {
            tfliteOptions.setUseXNNPACK(true)
            JalbevanLog.i(tag, "Applied XNN Pack")
        }
        return tfliteOptions
    }

    /**
     * Reads the GL ES version from the system feature entry that has no name, and falls back to
     * (1, 0) when there is no such entry or its version is undefined.
     */
    private fun getOpenGLVersion(context: Context): Pair<Int, Int> {
        val pm = context.packageManager
        val configurationInfoArray = pm.systemAvailableFeatures


        if (configurationInfoArray != null && configurationInfoArray.isNotEmpty()) {
            for (configurationInfo in configurationInfoArray) {
                if (configurationInfo.name == null) {
                    return if (configurationInfo.reqGlEsVersion != FeatureInfo.GL_ES_VERSION_UNDEFINED) {
                        Pair(getMajorVersion(configurationInfo.reqGlEsVersion), getMinorVersion(configurationInfo.reqGlEsVersion))
                    } else {
                        Pair(1, 0)
                    }
                }
            }
        }
        return Pair(1, 0)
    }

    private fun getMajorVersion(glEsVersion : Int) : Int {
        // The upper 16 bits hold the major version and the lower 16 bits the minor, so 0x00030001
        // gives 3 here and 1 in getMinorVersion.
        return ((glEsVersion and 0xffff0000.toInt()) shr 16);
    }

    private fun getMinorVersion(glEsVersion : Int) : Int{
        return (glEsVersion and 0x0000ffff);
    }
}
