/*
 * writeToFileFromString creates the directory and file if needed, then writes one string and a
 * CRLF line ending under a shared write lock, either appending or overwriting. The other helpers
 * create directories and files or check whether a path exists.
 */
package com.example.watch_flutter_plugin.utils

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.concurrent.locks.ReadWriteLock
import java.util.concurrent.locks.ReentrantReadWriteLock

// One lock for every call, so that concurrent writes are serialized.
private val lock: ReadWriteLock = ReentrantReadWriteLock()

fun writeToFileFromString(path: String, fileName: String, string: String, append: Boolean): File? {
    var file: File? = null
    var outputStreamWriter: FileWriter? = null

    try {
        lock.writeLock().lock()
        createDir(path)
        // Path and name are joined directly, so path must end with a separator.
        file = createFile(path + fileName)
        outputStreamWriter = FileWriter(file, append)
        outputStreamWriter.write(string)
        outputStreamWriter.write("\r\n")
        outputStreamWriter.flush()
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        lock.writeLock().unlock()
        try {
            outputStreamWriter?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    // Null only if the file could not be created; a failed write still returns the file.
    return file
}

fun createDir(dirName: String): File {
    val dir = File(dirName)
    dir.mkdirs()
    return dir
}

@Throws(IOException::class)
fun createFile(fileName: String): File {
    val file = File(fileName)
    if (!file.exists()) {
        file.createNewFile()
    }
    return file
}

fun checkFileExists(path: String): Boolean {
    return path.isNotEmpty() && (File(path).exists())
}
