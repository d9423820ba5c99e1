/*
 * Reads Android assets as mapped buffers, byte buffers, JSON, text, label lines, bitmaps or
 * drawables, writes and reads files under the app cache directory, and loads files from arbitrary
 * paths. Every cache helper builds the same path, cacheDir plus separator plus rootFolder, so a
 * file written by writeFileToCache, writeBitmapToCache or writeTextFileToCache is found by
 * getFileFromCache, listFilesFromCache or loadBitmapFromCache when given the same rootFolder. No
 * state is kept between calls; the directory layout is the only thing the methods share. Most
 * methods let exceptions from AssetManager or file streams reach the caller, while
 * fileExistsInAssets and copyFileToCache catch them.
 */
package ai.jalbevan.passiosdk.core.utils

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import org.json.JSONObject

object FileUtil {
    /**
     * Tests existence by actually opening the asset; any Throwable, not only IOException, yields
     * false, and a successful open is closed at once so the probe leaves no stream behind.
     */
    internal fun fileExistsInAssets(assetManager: AssetManager, filePath: String): Boolean {
        val inputStream = try {
            assetManager.open(filePath)
        } catch (e: IOException) {
            return false
        } catch (e: Throwable) {
            return false
        }
        inputStream.close()
        return true
    }

    fun listAssetFiles(assetManager: AssetManager, path: String): List<String> {
        // AssetManager.list may return null, and both null and an empty array become an empty
        // list.
        val assets: Array<String>? = assetManager.list(path)
        return if (assets != null && assets.isNotEmpty()) assets.toList() else emptyList()
    }

    internal fun loadMappedFileFromAssets(
        assetManager: AssetManager,
        fileName: String
    ): MappedByteBuffer {
        // openFd works only for assets stored uncompressed in the APK, and its descriptor refers
        // to the whole APK file, which is why the mapping starts at startOffset and spans
        // declaredLength rather than starting at 0.
        val fileDescriptor = assetManager.openFd(fileName)
        val inputStream = FileInputStream(fileDescriptor.fileDescriptor)
        val fileChannel = inputStream.channel

        val startOffset = fileDescriptor.startOffset
        val declaredLength = fileDescriptor.declaredLength
        return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength)
    }

    fun loadFileFromAssets(assetManager: AssetManager, fileName: String): ByteBuffer {
        val input = assetManager.open(fileName)
        val buf = ByteArray(1024)
        var len: Int = 0
        val outputStream = ByteArrayOutputStream()
        // The also block stores the count in len before the comparison; read returns -1 only at
        // end of stream, so every chunk of up to 1024 bytes is copied.
        while ((input.read(buf).also { len = it }) != -1) {
            outputStream.write(buf, 0, len)
        }
        input.close()

        val model = outputStream.toByteArray()

       // wrap shares the array without copying, giving a buffer at position 0 whose limit equals
       // the asset size.
       return ByteBuffer.wrap(model)
    }

    fun loadJsonFromAssets(assetManager: AssetManager, filePath: String): JSONObject {
        val assetFile = assetManager.open(filePath)
        val jsonString = assetFile.bufferedReader()
            .useLines { lines -> lines.fold("") { acc: String, curr: String -> "$acc$curr\n" }}
        return JSONObject(jsonString)
    }

    internal fun loadTextFileFromAssets(assetManager: AssetManager, fileName: String): String {
        val input = assetManager.open(fileName)
        // The buffer is sized from available() and filled by one read call, then decoded with the
        // platform default charset.
        val size = input.available()
        val buffer = ByteArray(size)
        input.read(buffer)
        input.close()
        return String(buffer, Charset.defaultCharset())
    }

    internal fun loadBitmapFromAssets(assetManager: AssetManager, imageName: String): Bitmap {
        val inputStream = assetManager.open(imageName)
        val bitmap = BitmapFactory.decodeStream(inputStream)
        inputStream.close()
        return bitmap
    }

    internal fun loadDrawableFromAssets(assetManager: AssetManager, imageName: String): Drawable? {
        val inputStream = assetManager.open(imageName)
        // createFromStream returns null when the stream cannot be decoded as an image, hence the
        // nullable result.
        val drawable = Drawable.createFromStream(inputStream, null)
        inputStream.close()
        return drawable
    }

    fun writeFileToPath(
        parentFolder: String,
        fileName: String,
        content: ByteBuffer
    ): Uri {
        val parent = File(parentFolder)
        // mkdir creates only the last path level; if a higher folder is missing, nothing is
        // created and FileOutputStream then throws FileNotFoundException.
        if (!parent.exists()) {
            parent.mkdir()
        }
        val file = File(parent, fileName)
        // Opening FileOutputStream truncates an existing file, and writing consumes content from
        // its current position, so the caller's buffer ends with its position advanced.
        val out = FileOutputStream(file).channel
        out.write(content)
        out.close()
        return Uri.fromFile(file)
    }

    fun writeFileToCache(
        context: Context,
        fileName: String,
        rootFolder: String,
        buffer: ByteBuffer
    ): Uri {
        val dir = context.cacheDir
        // For example, rootFolder "models" gives cacheDir/models; nested names like "a/b" need
        // cacheDir/a to exist already.
        val parentFolder = dir.absolutePath + File.separator + rootFolder
        val parent = File(parentFolder)
        if (!parent.exists()) {
            parent.mkdir()
        }
        val file = File(parent, fileName)
        val out = FileOutputStream(file).channel
        out.write(buffer)
        out.close()
        return Uri.fromFile(file)
    }

    fun writeBitmapToCache(
        context: Context,
        fileName: String,
        rootFolder: String,
        bitmap: Bitmap
    ): Uri? {
        val dir = context.cacheDir
        val parentFolder = dir.absolutePath + File.separator + rootFolder
        val parent = File(parentFolder)
        if (!parent.exists()) {
            parent.mkdir()
        }
        val file = File(parent, fileName)
        val fos = FileOutputStream(file)

        // JPEG at quality 100; when compress returns false the method returns null, while the file
        // created by FileOutputStream stays in the folder.
        val compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        fos.close()
        return if (compressed) {
            Uri.fromFile(file)
        } else {
            null
        }
    }

    /**
     * Only checks for the file and creates nothing, so a missing folder or file both give null.
     */
    fun getFileFromCache(context: Context, fileName: String, rootFolder: String): Uri? {
        val dir = context.cacheDir
        val parentFolder = dir.absolutePath + File.separator + rootFolder
        val parent = File(parentFolder)
        val file = File(parent, fileName)
        return if (file.exists()) {
            Uri.fromFile(file)
        } else {
            null
        }
    }

    // Returns a Uri pointing to a copied file
    // If a file with the same name already exists in rootFolder it overrides it
    fun copyFileToCache(context: Context, srcFile: File, rootFolder: String): Uri? {
        val dir = context.cacheDir
        val parentFolder = dir.absolutePath + File.separator + rootFolder
        val parent = File(parentFolder)
        if (!parent.exists()) {
            parent.mkdir()
        }
        // The copy keeps the source file's name inside rootFolder.
        val destFile = File(parent, srcFile.name)

        var input: BufferedInputStream? = null
        var output: BufferedOutputStream? = null
        return try {
            input = BufferedInputStream(FileInputStream(srcFile))
            // append false truncates any existing destination before copying.
            output = BufferedOutputStream(FileOutputStream(destFile, false))
            val buf = ByteArray(4048)
            var read = input.read(buf)
            while (read > 0) {
                output.write(buf, 0, read)
                read = input.read(buf)
            }
            input.close()
            output.close()
            Uri.fromFile(destFile)
        } catch (e: IOException) {
            e.printStackTrace()
            input?.close()
            output?.close()
            null
        }
    }

    // Overwrites if fileName exists in the metadata folder
    fun writeMetadataFileToCache(context: Context, fileName: String, metadata: String): Uri {
        val cacheDir = context.cacheDir
        val parentFolderPath = cacheDir.absolutePath + File.separator + "metadata"

        val parentFolder = File(parentFolderPath)
        if (!parentFolder.exists()) {
            parentFolder.mkdir()
        }

        val newFile = File(parentFolder, fileName)
        // FileWriter without an append flag truncates the file and encodes with the default
        // charset.
        val fileWriter = FileWriter(newFile)
        fileWriter.append(metadata)
        fileWriter.flush()
        fileWriter.close()

        return Uri.fromFile(newFile)
    }

    fun deleteFile(uri: Uri) {
        // uri.path!! throws NullPointerException for a Uri with no path; the delete result is
        // ignored, and File.delete does not remove a non-empty directory.
        val fileOrDirectory = File(uri.path!!)
        val isCreated = fileOrDirectory.exists()
        if (isCreated) {
            fileOrDirectory.delete()
        }
    }

    fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory)
            // Children are removed first because File.delete fails on a non-empty directory;
            // listFiles returns null on an I/O error, in which case no children are visited.
            fileOrDirectory.listFiles()?.forEach { child ->
                deleteRecursive(child)
            }
        // For a path that does not exist, isDirectory is false and delete just returns false
        // without throwing.
        fileOrDirectory.delete()
    }

    fun deleteCacheRecursive(context: Context, rootFolder: String) {
        val cacheDirPath = context.cacheDir.absolutePath + File.separator + rootFolder
        val cacheDir = File(cacheDirPath)
        // Removes the rootFolder directory itself along with its contents, not only its files.
        deleteRecursive(cacheDir)
    }

    fun listFilesFromCache(
        context: Context,
        rootFolder: String,
        filter: String? = null
    ): List<String> {
        val parentDirPath = context.cacheDir.absolutePath + File.separator + rootFolder
        val parentDirectory = File(parentDirPath)
        // A missing path or a plain file in place of the folder yields an empty list.
        if (!parentDirectory.isDirectory) {
            return listOf()
        }

        val files = mutableListOf<String>()
        // Subdirectories are skipped, and filter is a case-sensitive substring test; for example
        // ".json" matches both "a.json" and "b.json.bak". Order follows listFiles.
        parentDirectory.listFiles()?.forEach { file ->
            if (!file.isFile) {
                return@forEach
            }
            if (filter == null) {
                files.add(file.name)
            } else if (file.name.contains(filter)) {
                files.add(file.name)
            }
        }

        return files
    }

    fun loadBitmapFromCache(context: Context, imageName: String, rootFolder: String): Bitmap? {
        val dir = context.cacheDir
        val parentFolder = dir.absolutePath + File.separator + rootFolder
        val parent = File(parentFolder)
        val file = File(parent, imageName)
        // Returns null when the file is missing, and decodeStream also gives null when the bytes
        // are not a decodable image.
        return if (file.exists()) {
            val stream = FileInputStream(file)
            BitmapFactory.decodeStream(stream)
        } else {
            null
        }
    }

    internal fun loadTextFileFromCache(context: Context, fileName: String, rootFolder: String): String? {
        val dir = context.cacheDir
        val parentFolder = dir.absolutePath + File.separator + rootFolder
        val parent = File(parentFolder)
        // Only a missing folder gives null; a missing file has length 0, and opening it then
        // throws FileNotFoundException.
        if (!parent.exists()) {
            return null
        }
        val file = File(parent, fileName)
        val length = file.length()
        val bytes = ByteArray(length.toInt())
        val buf = BufferedInputStream(FileInputStream(file))
        buf.read(bytes, 0, bytes.size)
        buf.close()
        // String(bytes) decodes with the platform default charset.
        return String(bytes)
    }

    fun writeTextFileToCache(
        context: Context,
        fileName: String,
        rootFolder: String,
        contents: String
    ): Uri {
        val dir = context.cacheDir
        val parentFolder = dir.absolutePath + File.separator + rootFolder
        val parent = File(parentFolder)
        if (!parent.exists()) {
            parent.mkdir()
        }
        val file = File(parent, fileName)
        // Overwrites any existing file of that name rather than appending.
        val fileWriter = FileWriter(file)
        fileWriter.append(contents)
        fileWriter.flush()
        fileWriter.close()
        return Uri.fromFile(file)
    }

    internal fun loadMappedFileFromSystem(file: File): MappedByteBuffer {
        val inputStream: FileInputStream = FileInputStream(file)
        val fileChannel: FileChannel = inputStream.getChannel()
        val len = file.length()
        // Maps the whole file read-only from offset 0, so the buffer size equals file.length()
        // when mapped.
        return fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, len)
    }

    internal fun loadLabelsFromSystem(filePath: String): List<String> {
        val labels: MutableList<String> = mutableListOf<String>()
        val systemFile = File(filePath)
        // forEachLine strips line terminators, keeps empty lines as empty strings, adds no entry
        // after a final newline, and closes the reader at the end.
        FileInputStream(systemFile).bufferedReader().forEachLine { line ->
            labels.add(line)
        }
        return labels
    }

    internal fun loadLabelsFromAssets(assetManager: AssetManager, filePath: String): List<String> {
        val labels: MutableList<String> = mutableListOf<String>()
        // Same line rules as loadLabelsFromSystem, read from an asset instead of a file path.
        assetManager.open(filePath).bufferedReader().forEachLine { line ->
            labels.add(line)
        }
        return labels
    }

    /**
     * load file into byte array
     */
    internal fun loadFileFromSystem(file: File): ByteArray {
        // The array is sized from file.length() converted to Int and filled by a single read call.
        val bytes = ByteArray(file.length().toInt())
        val buf = BufferedInputStream(file.inputStream())
        buf.read(bytes, 0, bytes.size)
        buf.close()
        return bytes
    }
}
