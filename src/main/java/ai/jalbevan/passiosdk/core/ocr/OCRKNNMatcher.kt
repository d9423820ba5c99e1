/*
 * Reads an encrypted, Java-serialized OCR vectorize model, decrypts it with CryptoHandler and
 * hands it to native code, which returns a handle kept in nativePtr. The asset constructor passes
 * the whole deserialized model to nativeInit2. The file constructor instead unpacks the model's
 * vocab, matrix, weights and upcs into plain lists for nativeInit. matchText reduces text to
 * lowercase letters and asks the native KNN matcher for a result using the stored handle.
 */
package ai.jalbevan.passiosdk.core.ocr

import ai.jalbevan.passiosdk.core.aes.CryptoHandler
import ai.jalbevan.passiosdk.core.utils.FileUtil
import ai.jalbevan.passiosdk.core.utils.JalbevanLog

import android.content.res.AssetManager
import android.util.Pair

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.ObjectInputStream

class OCRKNNMatcher {

    /**
     * -1 means no native model; it stays -1 when deserialization hits ClassNotFoundException, and
     * isInitialized then reports false.
     */
    private var nativePtr = -1L
    /**
     * Applied after lowercasing, so digits, spaces, punctuation and non-ASCII letters are all
     * removed.
     */
    private val alphaRegex = "[^a-z]".toRegex()

    constructor(
        assetManager: AssetManager,
        fileName: String,
        key1: String,
        key2: String
    ) {
        val inputStream = assetManager.open(fileName)
        val vectorizeBytes = ByteArray(inputStream.available())
        inputStream.read(vectorizeBytes)
        inputStream.close()

        // Both key strings become UTF-8 bytes before decryption.
        val decryptedBytes =
            CryptoHandler.getInstance().decrypt(vectorizeBytes, key1.toByteArray(), key2.toByteArray())

        // The asset path leaves the model object whole for native code to read.
        initialize2(decryptedBytes)
    }

    constructor(vectorizeFile: File, key1: String, key2: String) {
        val vectorizeBytes = FileUtil.loadFileFromSystem(vectorizeFile)
        val decryptedBytes =
            CryptoHandler.getInstance().decrypt(vectorizeBytes, key1.toByteArray(), key2.toByteArray())
        initialize(decryptedBytes)
    }

    private fun initialize(vectorizeBytes: ByteArray) {
        val bais = ByteArrayInputStream(vectorizeBytes)
        var ois: ObjectInputStream? = null
        try {
            ois = ObjectInputStream(bais)
            // A different class in the stream throws ClassCastException here, which is not caught.
            val pb = ois.readObject() as JavaSerializer.OcrVectorizeModel
            val vocab = ArrayList<Pair<String, Int>>(pb.vocab.size)
            for (entry in pb.vocab) {
                // Each vocab entry becomes an (ngram, index) pair.
                vocab.add(Pair(entry.ngram, entry.index))
            }
            val matrix = ArrayList<Array<Float>>(pb.matrix.size)
            for (entry in pb.matrix) {
                // Each matrix entry becomes a three-float array of r, c and v, so r and c are
                // converted from their stored type to Float.
                matrix.add(arrayOf(entry.r.toFloat(), entry.c.toFloat(), entry.v))
            }

            // rows is the upc count and columns the weight count; for example, 500 upcs and 1000
            // weights give rows 500 and columns 1000.
            nativePtr = nativeInit(
                pb.upcs.size,
                pb.weights.size,
                pb.weights.toList(),
                vocab,
                matrix,
                pb.upcs.toList()
            )

        } catch (e: ClassNotFoundException) {
            JalbevanLog.e(OCRKNNMatcher::class.java.simpleName, "OcrVectorizeModel class incorrect!")
        } finally {
            try {
                // Closing the object stream also closes the underlying byte stream.
                ois?.close()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }
    }

    private fun initialize2(vectorizeBytes: ByteArray) {
        val bais = ByteArrayInputStream(vectorizeBytes)
        var ois: ObjectInputStream? = null
        try {
            ois = ObjectInputStream(bais)
            val pb = ois.readObject() as JavaSerializer.OcrVectorizeModel

            nativePtr = nativeInit2(
                pb,
                pb.upcs.size,
                pb.weights.size
            )

        } catch (e: ClassNotFoundException) {
            JalbevanLog.e(OCRKNNMatcher::class.java.simpleName, "OcrVectorizeModel class incorrect!")
        } finally {
            try {
                ois?.close()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }
    }


    fun matchText(text: String): Pair<String, Float>? {
        val input = cleanText(text)
        // Cleaned input shorter than three letters skips native code; for example, "A1 b!" cleans
        // to "ab" and returns null.
        return if (input.length < 3) {
            null
        } else {
            // The pair comes directly from native code and may be null.
            nativeRunKNNMatcher(nativePtr, input)
        }
    }

    fun isInitialized() = nativePtr != -1L

    private fun cleanText(text: String) =
        text.lowercase().replace(alphaRegex, "").replace("\\s+", "").replace("\n", "")

    private external fun nativeInit(
        rows: Int,
        columns: Int,
        weights: List<Float>,
        vocab: List<Pair<String, Int>>,
        matrix: List<Array<Float>>,
        upcs: List<String>
    ): Long

    private external fun nativeInit2(
        model: JavaSerializer.OcrVectorizeModel,
        rows: Int,
        columns: Int
    ): Long

    private external fun nativeRunKNNMatcher(
        nativePtr: Long,
        str: String
    ): Pair<String, Float>?

}
