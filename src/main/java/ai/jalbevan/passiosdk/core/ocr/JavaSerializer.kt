/*
 * These are plain holders with no behaviour. Reading the model through Java object serialization
 * needs every nested class to be Serializable, including the entries inside the arrays.
 */
package ai.jalbevan.passiosdk.core.ocr

import java.io.Serializable

/**
 * The Java-serialized OCR vectorizer that OCRKNNMatcher reads: the n-gram vocabulary, the sparse
 * matrix of n-gram values per UPC (row r = index in upcs, column c = vocabulary index) and the
 * weight of each column.
 */
class JavaSerializer {

    class VocabEntry(val ngram: String, val index: Int) : Serializable

    class MatrixEntry(val r: Int, val c: Int, val v: Float) : Serializable

    class OcrVectorizeModel(
        val vocab: Array<VocabEntry>,
        val matrix: Array<MatrixEntry>,
        val upcs: Array<String>,
        val weights: FloatArray
    ) : Serializable
}
