/*
 * Decrypts AES-CBC data with keys derived from a developer key, either a byte array in one call or
 * a whole file through direct buffers. decrypt builds a new cipher on every call. init stores a
 * cipher that decryptInMemory then uses, so init must come first. CryptoIOBuffer holds the
 * encrypted bytes and the room for the plaintext.
 */
package ai.jalbevan.passiosdk.core.aes

import java.io.InputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The SDK's file encryption: AES/CBC/PKCS5Padding with the key bytes taken to 32 bytes and the IV
 * bytes to 16. init/decryptInMemory decrypt a whole file in direct buffers (for TF Lite models).
 */
class CryptoHandler private constructor() {

    /**
     * Set by init; decryptInMemory throws NullPointerException if init was never called.
     */
    private var cipher: Cipher? = null

    fun decrypt(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray =
        cipher(key, iv).doFinal(data)

    /**
     * Prepares decryptInMemory with the key and IV and returns the size of the buffers it needs.
     */
    fun init(size: Int, key: ByteArray, iv: ByteArray): Int {
        cipher = cipher(key, iv)
        return size
    }

    /**
     * Decrypts what remains of [input] into [output], which is then ready to be read.
     */
    fun decryptInMemory(output: ByteBuffer, input: ByteBuffer) {
        // doFinal leaves output's position after the plaintext; flip moves it back to 0 and sets
        // the limit to the plaintext length.
        cipher!!.doFinal(input, output)
        output.flip()
    }

    private fun cipher(key: ByteArray, iv: ByteArray): Cipher {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // copyOf pads or cuts, so whatever is passed becomes a 32-byte key and a 16-byte IV.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.copyOf(32), "AES"), IvParameterSpec(iv.copyOf(16)))
        return cipher
    }

    companion object {
        private val instance = CryptoHandler()

        @JvmStatic
        fun getInstance() = instance
    }
}

/**
 * The buffers of one in-memory decryption: the file is written to [outputBuffer], decrypted into
 * [buffer].
 */
class CryptoIOBuffer(size: Int) {
    val buffer: ByteBuffer = ByteBuffer.allocateDirect(size)
    val outputBuffer: ByteBuffer = ByteBuffer.allocateDirect(size)

    fun write(inputStream: InputStream) {
        // The whole stream must fit in size bytes, or put throws BufferOverflowException; flip
        // makes the written bytes readable from 0.
        inputStream.use { outputBuffer.put(it.readBytes()) }
        outputBuffer.flip()
    }
}

/**
 * The licence's key and IV, derived from the developer key.
 */
fun getJalbevanKeys(developerKey: String): Pair<ByteArray, ByteArray> {
    // The 32-byte digest of the key's UTF-8 bytes is split in two: bytes 0 to 15 are the key and
    // bytes 16 to 31 the IV.
    val digest = MessageDigest.getInstance("SHA-256").digest(developerKey.toByteArray())
    return Pair(digest.copyOfRange(0, 16), digest.copyOfRange(16, 32))
}

/**
 * %02X prints a byte's unsigned value, so -1 becomes FF.
 */
fun ByteArray.toHexUpper(): String = joinToString("") { "%02X".format(it) }

/**
 * Every two characters make one byte; for example "0aFF" gives 0x0A, 0xFF. A non-hex character
 * throws NumberFormatException.
 */
fun String.hexToByteArray(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
