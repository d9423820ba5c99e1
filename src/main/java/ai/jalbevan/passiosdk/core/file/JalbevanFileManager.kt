package ai.jalbevan.passiosdk.core.file

import ai.jalbevan.passiosdk.core.authentication.LicenseConfiguration
import ai.jalbevan.passiosdk.core.config.ModelConfiguration
import ai.jalbevan.passiosdk.core.config.SDKFileConfig
import ai.jalbevan.passiosdk.core.config.SDKFileType
import ai.jalbevan.passiosdk.core.utils.FileUtil
import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Manages model files under cacheDir in three subfolders: "download" (incoming), "temp" (staged)
 * and "jalbevan" (installed). File names follow "<type>.<version>.<ext>", and the version is read
 * from the second dot-separated part.
 */
abstract class JalbevanFileManager(private val sdkFileConfig: SDKFileConfig) {

    companion object {
        const val CACHE_ROOT = "jalbevan"
        const val CACHE_DOWNLOAD = "download"
        const val CACHE_TEMP = "temp"
        /**
         * Sentinel returned by the version getters when only some of the required types are
         * present. It is distinct from 0, which means none are present, and below every version,
         * so an incomplete set never wins over another source.
         */
        const val FILES_NOT_COMPLETE = -1
    }

    /**
     * Retrieves the available SDK file types based on the provided license configuration.
     *
     * @param licenseConfiguration The license configuration for the SDK.
     * @return The list of available SDK file types.
     */
    abstract fun getAvailableFileTypes(licenseConfiguration: LicenseConfiguration): List<SDKFileType>

    abstract fun printVersions(context: Context, licenseConfiguration: LicenseConfiguration)


    /**
     * Get version from file assuming correct naming.
     *
     * @param file The file whose version is to be retrieved.
     * @return The version extracted from the file.
     */
    protected fun getVersionFromFile(file: File): Int {
        // Takes the second dot-separated part, so "model.12.tflite" gives 12. Throws if the name
        // has no second part or that part is not an integer.
        return file.name.split(".")[1].toInt()
    }

    /**
     * Get the installed version of the model files.
     *
     * @param context The application or activity context
     * @param licenseConfiguration The license configuration for the SDK.
     * @return The install version of the model files, 0 if not installed, or
     * FILES_NOT_COMPLETE if only some of the files are installed.
     */
    fun getInstalledVersion(context: Context, licenseConfiguration: LicenseConfiguration): Int {
        val allSDKFileTypes = getAvailableFileTypes(licenseConfiguration)
        val files = getInstalledFiles(context, allSDKFileTypes)
        return when {
            files.isEmpty() -> 0
            // Only the first file's version is read, and the others are not compared with it. For
            // example, 3 types with 3 files gives that first version, while 3 types with 2 files
            // gives FILES_NOT_COMPLETE.
            files.size == allSDKFileTypes.size -> getVersionFromFile(files.first())
            else -> FILES_NOT_COMPLETE
        }
    }

    /**
     * Get the downloaded version of the model files.
     *
     * @param context The application or activity context.
     * @param licenseConfiguration The license configuration for the SDK.
     * @return The downloaded version of the model files, 0 if not available, or
     * FILES_NOT_COMPLETE if only some of the files are downloaded.
     */
    fun getDownloadedVersion(context: Context, licenseConfiguration: LicenseConfiguration): Int {
        val sdkFileNames = getAvailableFileTypes(licenseConfiguration)
        val downloadFolderPath = context.cacheDir.absolutePath + File.separator + CACHE_DOWNLOAD
        val downloadFolder = File(downloadFolderPath)

        if (!downloadFolder.exists() && !downloadFolder.isDirectory) {
            return 0 // Download folder doesn't exist
        }

        // Each type contributes at most one file, so the size comparison below counts types that
        // were found.
        val downloadedFiles = sdkFileNames.mapNotNull { getStoredFile(context, it, CACHE_DOWNLOAD) }

        return when {
            downloadedFiles.isNotEmpty() -> if (downloadedFiles.size == sdkFileNames.size){
                getVersionFromFile(downloadedFiles.first())
            } else FILES_NOT_COMPLETE
            else -> 0 // Download folder is empty
        }
    }

    /**
     * Get the temp version of the model files.
     *
     * @param context The application or activity context.
     * @param licenseConfiguration The license configuration for the SDK.
     * @return The temp version of the model files, 0 if not available, or
     * FILES_NOT_COMPLETE if only some of the files are present.
     */
    fun getTempVersion(context: Context, licenseConfiguration: LicenseConfiguration): Int {
        val sdkFileNames = getAvailableFileTypes(licenseConfiguration)
        val downloadFolderPath = context.cacheDir.absolutePath + File.separator + CACHE_TEMP
        val downloadFolder = File(downloadFolderPath)

        if (!downloadFolder.exists() && !downloadFolder.isDirectory) {
            return 0 // Temp folder doesn't exist
        }

        val downloadedFiles = sdkFileNames.mapNotNull { getStoredFile(context, it, CACHE_TEMP) }

        return when {
            downloadedFiles.isNotEmpty() -> if (downloadedFiles.size == sdkFileNames.size){
                getVersionFromFile(downloadedFiles.first())
            } else FILES_NOT_COMPLETE
            else -> 0 // Temp folder has no matching files
        }
    }


    /**
     * Get the list of install files stored in the internal storage.
     *
     * @param context The application or activity context.
     * @return The list of File objects representing the files of the model or an empty list if not installed.
     */
    private fun getInstalledFiles(context: Context, requiredFiles: List<SDKFileType>): List<File> {
        val modelFolderPath = context.cacheDir.absolutePath + File.separator + CACHE_ROOT
        val modelFolder = File(modelFolderPath)

        if (!modelFolder.exists() && !modelFolder.isDirectory) {
            return emptyList()
        }
        // getStoredFile returns null for a missing type, so this list is never longer than
        // requiredFiles.
        return requiredFiles.mapNotNull { getStoredFile(context, it) }
    }

    /**
     * Get the shipped version of the model files.
     *
     * @param context The application or activity context.
     * @param licenseConfiguration The license configuration for the SDK.
     * @return The version of the shipped model files.
     */
    fun getShippedVersion(context: Context, licenseConfiguration: LicenseConfiguration): Int {
        val allFiles = getAvailableFileTypes(licenseConfiguration)
        val models = getFilesFromAssets(context, allFiles)

        return when {
            models.isNullOrEmpty() -> 0
            // getFilesFromAssets adds an entry once for each type whose name it starts with, so
            // this count is per match, not per type.
            models.size != allFiles.size -> FILES_NOT_COMPLETE
            else -> models.first().split(".")[1].toInt()
        }
    }

    /**
     * Get the list of model files from the assets directory.
     *
     * @param context The application or activity context.
     * @return The list of file names or an empty list if asset files are not present.
     */
    protected fun getFilesFromAssets(context: Context, requiredFiles: List<SDKFileType>): List<String> {
        val files = mutableListOf<String>()
        val assetManager = context.assets
        val assetList = FileUtil.listAssetFiles(assetManager, "")
        for (entry in assetList) {
            for (file in requiredFiles) {
                // This is a prefix match on the full asset name, so "model.3.tflite" matches type
                // "model".
                if (entry.startsWith(file.name)) {
                    files.add(entry)
                }
            }
        }
        return files
    }

    /**
     * Retrieves a stored file from the specified folder in the cache directory based on the given SDK file type.
     *
     * @param context The Android context.
     * @param fileType The SDK file type to match against.
     * @param rootDir The root directory to search within (default is CACHE_ROOT).
     * @return The first File object that matches the specified SDK file type, or null if not found.
     */
    fun getStoredFile(context: Context, fileType: SDKFileType, rootDir: String = CACHE_ROOT): File? {
        val modelFolderPath = context.cacheDir.absolutePath + File.separator + rootDir
        val modelFolder = File(modelFolderPath)

        if (!modelFolder.exists() && !modelFolder.isDirectory) {
            return null
        }

        // Only regular files with exactly three dot-separated parts whose first part equals the
        // type name match. If several versions are present, whichever listFiles returns first
        // wins.
        return modelFolder.listFiles()?.firstOrNull { file ->
            file.isFile && with(file.name.split(".")) {
                size == 3 && get(0) == fileType.name
            }
        }
    }

    /**
     * Copies files from the "download" folder to the "temp" folder.
     *
     * @param context The application or activity context.
     * @param excludeFile The name of a file to be excluded from the copy operation (optional).
     */
    fun copyFromDownloadToTemp(context: Context, excludeFile: String? = null) {
        val download = context.cacheDir.absolutePath + File.separator + CACHE_DOWNLOAD
        val downloadFolder = File(download)

        if (!downloadFolder.exists() && !downloadFolder.isDirectory) {
            return
        }
        downloadFolder.listFiles()?.forEach {
            // excludeFile is compared with the full file name. The download folder also receives
            // the configuration text written by storeDownloadConfiguration.
            if (it.name != excludeFile) {
                FileUtil.copyFileToCache(context, it, CACHE_TEMP)
            }
        }
    }

    /**
     * Deletes the "download" folder and its contents recursively.
     *
     * @param context The application or activity context.
     */
    fun deleteDownloadFolder(context: Context) {
        val download = context.cacheDir.absolutePath + File.separator + CACHE_DOWNLOAD
        val downloadFolder = File(download)

        if (!downloadFolder.exists() && !downloadFolder.isDirectory) {
            return
        }
        FileUtil.deleteRecursive(downloadFolder)
    }

    /**
     * Copies a new file to the "temp" folder while handling version upgrades.
     *
     * @param context The application or activity context.
     * @param newFile The new file to be copied.
     * @return The URI of the copied file.
     */
    fun copyToTempWithVersionUpgrade(context: Context, newFile: File): Uri? {
        val modelFolderPath = context.cacheDir.absolutePath + File.separator + CACHE_TEMP
        val modelFolder = File(modelFolderPath)

        if (!modelFolder.exists() && !modelFolder.isDirectory) {
            // Creates only the last path segment. cacheDir itself already exists.
            modelFolder.mkdir()
        }

        val newFileParts = newFile.name.split(".")
        val newFileName = newFileParts[0]
        val newFileVersion = newFileParts[1].toInt()

        modelFolder.listFiles()?.forEach { file ->
            if (file.isFile && with(file.name.split(".")) {
                    // Only strictly older versions of the same type are removed. A temp file with
                    // the same or a newer version is left in place before the copy below.
                    size == 3 && newFileName == this[0] && newFileVersion > this[1].toInt()
                }) {
                file.delete()
            }
        }

        return FileUtil.copyFileToCache(context, newFile, CACHE_TEMP)
    }

    /**
     * Copies files from the "temp" folder to the "jalbevan" folder and deletes old versions of those files.
     *
     * @param context The application or activity context.
     */
    fun copyFromTempToJalbevanWithPrune(context: Context) {
        val download = context.cacheDir.absolutePath + File.separator + CACHE_TEMP
        val tempFolder = File(download)

        if (!tempFolder.exists() && !tempFolder.isDirectory) {
            return
        }
        tempFolder.listFiles()?.forEach {
            if (it.isFile && with(it.name.split(".")) { size == 3 }) {
                // Files not named "<type>.<version>.<ext>" stay in temp.
                copyFileAndDeleteOldVersions(context, it.name.split(".")[0], it)
            }
        }
    }

    /**
     * Copy file to root, delete the source and delete old versions.
     *
     * @param context The context to access cache directories.
     * @param sdkFileType The SDK file type to match against.
     * @param file The file to copy.
     */
    private fun copyFileAndDeleteOldVersions(context: Context, sdkFileType: String, file: File) {
        val version = file.name.split(".")[1]
        // The source is deleted only after the copy call returns. Pruning runs last, so the newly
        // copied version is never below newestVersion.
        FileUtil.copyFileToCache(context, file, CACHE_ROOT)
        val uri = Uri.fromFile(file)
        FileUtil.deleteFile(uri)
        deleteOldVersions(context, sdkFileType, version.toInt())
    }

    /**
     * Delete files of the given type older than the newest version from the root folder.
     *
     * @param context The context to access cache directories.
     * @param sdkFileType The SDK file type to match against.
     * @param newestVersion The newest version to retain.
     */
    private fun deleteOldVersions(context: Context, sdkFileType: String, newestVersion: Int) {
        //Delete older versions from root Folder
        val download = context.cacheDir.absolutePath + File.separator + CACHE_ROOT
        val modelFolder = File(download)
        if (!modelFolder.exists() && !modelFolder.isDirectory) {
            return
        }
        modelFolder.listFiles()?.forEach {
            // A strict "<" comparison keeps both the new version and any newer one already
            // installed.
            if (it.isFile && it.name.split(".")[0] == sdkFileType
                && it.name.split(".")[1].toInt() < newestVersion
            ) {
                val fileUri = Uri.fromFile(it)
                FileUtil.deleteFile(fileUri)
            }
        }
    }


    /**
     * Uses FileName to retrieve configuration
     */
    fun getStoredConfiguration(context: Context): ModelConfiguration {
        val installedConfiguration = ModelConfiguration.EMPTY_CONFIG
        val download = context.cacheDir.absolutePath + File.separator + CACHE_ROOT
        val modelFolder = File(download)

        if (!modelFolder.exists() && !modelFolder.isDirectory) {
            return installedConfiguration
        }
        modelFolder.listFiles()?.forEach {
            try {
                // Skips files whose name is not a known SDK file type
                sdkFileConfig.nameToSDKFileType(it.name.split(".")[0])
                installedConfiguration.updateFile(it.name)
            } catch (ignored: Exception) {
                ignored.printStackTrace()
            }
        }
        return installedConfiguration
    }

    fun storeDownloadConfiguration(
        context: Context,
        fileName: String,
        modelConfiguration: ModelConfiguration
    ) {
        // The text written here is parsed back by the ModelConfiguration(String) constructor in
        // getDownloadConfiguration, so toString and that constructor must stay compatible.
        val config = modelConfiguration.toString()
        FileUtil.writeTextFileToCache(
            context,
            fileName = fileName,
            rootFolder = "download",
            contents = config
        )
    }

    fun getDownloadConfiguration(context: Context, fileName: String): ModelConfiguration? {
        try {
            val text = FileUtil.loadTextFileFromCache(
                context,
                fileName = fileName,
                rootFolder = CACHE_DOWNLOAD,
            )
            // A missing file gives null. A parse failure is caught below and also gives null.
            return if (text != null) ModelConfiguration(text) else null
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }
        return null
    }

    fun getPathToDownloadFolder(context: Context): String {
        val download = context.cacheDir.absolutePath + File.separator + CACHE_DOWNLOAD
        val downloadFolder = File(download)

        if (!downloadFolder.exists()) {
            // Creates the folder on demand, so callers can always write to the returned path.
            downloadFolder.mkdir()
        }

        return downloadFolder.absolutePath
    }

    /**
     * Returns the names of all entries in a folder
     *
     * @param context The context to access cache directories.
     * @param parent The name of the folder items need to be retrieved from.
     * @return list of file names, or an empty list if the folder does not exist
     */
    fun getFilesFromFolder(
        context: Context,
        parent: String
    ): List<String> {
        val actualFolderPath = context.cacheDir.absolutePath + File.separator + parent
        val actualFolder = File(actualFolderPath)

        if (!actualFolder.exists() && !actualFolder.isDirectory) {
            return emptyList()
        }
        return actualFolder.listFiles()?.map {
            it.name
        } ?: emptyList()
    }

    fun getSDKFileTypesFromFolder(
        context: Context,
        parent: String
    ): List<SDKFileType> {
        val actualFolderPath = context.cacheDir.absolutePath + File.separator + parent
        val actualFolder = File(actualFolderPath)

        if (!actualFolder.exists() && !actualFolder.isDirectory) {
            return emptyList()
        }
        val sdkFileTypes = mutableListOf<SDKFileType>()
        // Unlike getStoredConfiguration, an entry whose first part is not a known type is not
        // caught here. The exception reaches the caller.
        actualFolder.list()?.forEach { file ->
            with(file.split(".")) {
                sdkFileTypes.add(sdkFileConfig.nameToSDKFileType(this[0])!!)
            }
        }
        return sdkFileTypes
    }

    /**
     * Function to get version from uris
     *
     * returns 0 if any of the files are incorrect.
     */
    fun getDeliveredFilesVersion(files: List<Uri>): Int {
        var version = 0
        // Every file must exist, have exactly three dot-separated parts and share one version. For
        // example, "a.5.bin" and "b.5.bin" give 5, while "a.5.bin" and "b.6.bin" give 0. An empty
        // list gives 0.
        files.forEach { uri ->
            val filePath = uri.path ?: return 0
            val file = File(filePath)
            if (!file.exists()) return 0
            if (with(file.name.split(".")) { size != 3 }) return 0
            val fileVersion = file.name.split(".")[1].toInt()
            // The first file sets the reference version, and every later file must equal it.
            if (version == 0) version = fileVersion
            if (fileVersion != version) return 0
        }
        return version
    }

    fun deleteRootFolder(context: Context) {
        FileUtil.deleteCacheRecursive(context, CACHE_ROOT)
    }

    fun transferFilesFromDownloadFolderToTemp(
        context: Context
    ) {
        // Copy before delete, so the download contents are gone only after they have been copied
        // to temp.
        copyFromDownloadToTemp(context)
        deleteDownloadFolder(context)
    }

}
