/*
 * Decides which model files the SDK starts from by comparing version numbers that
 * JalbevanFoodFileManager reports for installed, shipped, shipped-database, temp, downloaded and
 * caller-delivered sources. configureSDKWithExternalFiles works on caller-supplied file URIs and
 * copies delivered files into temp when they are the newest set. configureSDKWithRemoteFiles works
 * from a download URL and asks for missing files when the chosen source is below
 * JalbevanSDKImpl.VERSION or no source qualifies. In both methods, ConfigurationListener carries
 * out the chosen start-up, and the JalbevanStatus it returns becomes the result.
 */
package ai.jalbevan.passiosdk.passiofood.version

import ai.jalbevan.passiosdk.core.authentication.LicenseConfiguration
import ai.jalbevan.passiosdk.core.config.JalbevanStatus
import ai.jalbevan.passiosdk.core.config.SDKFileType
import ai.jalbevan.passiosdk.core.file.JalbevanFileManager
import ai.jalbevan.passiosdk.core.utils.JalbevanLog
import ai.jalbevan.passiosdk.core.version.ConfigurationListener
import ai.jalbevan.passiosdk.passiofood.JalbevanSDKImpl
import ai.jalbevan.passiosdk.passiofood.file.JalbevanFoodFileManager
import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Keeps no mutable state, so each configure call reads every version again and sees files copied
 * or downloaded since the last call.
 */
class JalbevanVersionManager(
    private val jalbevanFileManager: JalbevanFoodFileManager,
    private val configurationListener: ConfigurationListener
) {

    fun configureSDKWithExternalFiles(
        context: Context,
        licenseConfiguration: LicenseConfiguration,
        files: List<Uri>
    ): JalbevanStatus {
        val installedVersion = jalbevanFileManager.getInstalledVersion(context, licenseConfiguration)
        val shippedVersion = jalbevanFileManager.getShippedVersion(context, licenseConfiguration)
        val shippedDBVersion = jalbevanFileManager.getShippedDBVersion(context)
        val deliveredFilesVersion = jalbevanFileManager.getDeliveredFilesVersion(files)
        val tempVersion = jalbevanFileManager.getTempVersion(context, licenseConfiguration)


        JalbevanLog.i(javaClass.simpleName, "Expected: ${JalbevanSDKImpl.VERSION}")
        JalbevanLog.i(javaClass.simpleName, "Delivered: $deliveredFilesVersion")
        JalbevanLog.i(javaClass.simpleName, "Temp: $tempVersion")
        JalbevanLog.i(javaClass.simpleName, "Shipped: $shippedVersion")
        JalbevanLog.i(javaClass.simpleName, "ShippedDB: $shippedDBVersion")
        JalbevanLog.i(javaClass.simpleName, "Installed: $installedVersion")

        // The branches are tested in order and the comparisons use >=, so installed files win
        // ties, e.g. installed 3, shipped 3, delivered 3 starts from installed.
        return if (installedVersion >= shippedVersion && installedVersion >= deliveredFilesVersion && installedVersion >= tempVersion) {
            //init SDK with installed files
            JalbevanLog.i(javaClass.simpleName, "Init with installed files")
            configurationListener.initializeSDKWithExternalModels(
                context,
                licenseConfiguration,
                installedVersion
            )
        } else if (shippedVersion > installedVersion && shippedVersion >= deliveredFilesVersion && shippedVersion >= shippedDBVersion && shippedVersion >= tempVersion) {
            //init SDK with shipped files + db
            JalbevanLog.i(javaClass.simpleName, "Init with shipped files")
            // Reached only when shipped is strictly newer than installed and at least equal to
            // every other source, e.g. installed 2, shipped 3, delivered 3, database 3, temp 0.
            configurationListener.initializeSDKWithAssetModels(
                context,
                licenseConfiguration,
                shippedVersion
            )
        } else if (deliveredFilesVersion > installedVersion && deliveredFilesVersion > shippedVersion && deliveredFilesVersion > tempVersion) {
            //init SDK with delivered files
            JalbevanLog.i(javaClass.simpleName, "Init with delivered files")
            // Example: installed 2, shipped 3, delivered 4, temp 0 fails both earlier tests
            // because 3 >= 4 is false, and lands here.
            val tempFiles = arrayListOf<Uri>()
            files.forEach { uri ->
                val temp = jalbevanFileManager.copyToTempWithVersionUpgrade(context, File(uri.path!!))
                // A copy that returns null is skipped, so a smaller tempFiles list is how a failed
                // copy is detected below.
                if (temp != null) {
                    tempFiles.add(temp)
                }
            }
            // If any copy returned null, every copied file is deleted so no partial set stays in
            // temp, and initialization continues with the installed files.
            if (tempFiles.size != files.size) {
                tempFiles.forEach {
                    File(it.path!!).delete()
                }
            }
            configurationListener.initializeSDKWithExternalModels(
                context,
                licenseConfiguration,
                if (tempFiles.size != files.size) installedVersion else deliveredFilesVersion
            )

        } else if (shippedDBVersion >= deliveredFilesVersion && shippedDBVersion > installedVersion && shippedDBVersion > tempVersion) {
            //init SDK with shipped database
            JalbevanLog.i(javaClass.simpleName, "Init with shipped database")

            // Uses the same asset initializer as the shipped-files branch and differs from it only
            // in passing shippedDBVersion.
            configurationListener.initializeSDKWithAssetModels(
                context,
                licenseConfiguration,
                shippedDBVersion
            )

        } else {
            // Reached when temp is strictly the newest, e.g. temp 5 with every other version 1,
            // because no branch here selects temp.
            throw IllegalStateException("Could not resolve file version!")
        }
    }

    fun configureSDKWithRemoteFiles(
        context: Context,
        licenseConfiguration: LicenseConfiguration,
        url: String?
    ): JalbevanStatus {


        // These file types are used only when a download is requested.
        val availableFiles = jalbevanFileManager.getAvailableFileTypes(licenseConfiguration)
        val shippedVersion = jalbevanFileManager.getShippedVersion(context, licenseConfiguration)
        val installedVersion = jalbevanFileManager.getInstalledVersion(context, licenseConfiguration)
        val downloadedVersion = jalbevanFileManager.getDownloadedVersion(context, licenseConfiguration)
        val tempVersion = jalbevanFileManager.getTempVersion(context, licenseConfiguration)


        JalbevanLog.i(javaClass.simpleName, "Expected: ${JalbevanSDKImpl.VERSION}")
        JalbevanLog.i(javaClass.simpleName, "Temp: $tempVersion")
        JalbevanLog.i(javaClass.simpleName, "Downloaded: $downloadedVersion")
        JalbevanLog.i(javaClass.simpleName, "Shipped: $shippedVersion")
        JalbevanLog.i(javaClass.simpleName, "Installed: $installedVersion")

        // Unlike the external-files path, installed must be strictly newer than shipped and temp
        // here, so a tie with shipped falls through to the shipped branch.
        return if (installedVersion > shippedVersion && installedVersion > tempVersion && installedVersion >= downloadedVersion) {
            // A download is requested first, yet initialization still proceeds from the older
            // installed version.
            if (installedVersion < JalbevanSDKImpl.VERSION) {
                downloadCurrentVersion(context, url, availableFiles)
            }
            //init SDK with installed files
            configurationListener.initializeSDKWithExternalModels(
                context,
                licenseConfiguration,
                installedVersion
            )
        } else if (shippedVersion >= installedVersion && shippedVersion > tempVersion && shippedVersion >= downloadedVersion && shippedVersion != 0) {
            // The shippedVersion != 0 condition earlier keeps a shipped version of 0 from being
            // chosen even when every other version is also 0.
            if (shippedVersion < JalbevanSDKImpl.VERSION) {
                downloadCurrentVersion(context, url, availableFiles)
            }
            //init SDK with shipped files + db
            configurationListener.initializeSDKWithAssetModels(
                context,
                licenseConfiguration,
                shippedVersion
            )
        } else if (tempVersion > installedVersion && tempVersion > shippedVersion && tempVersion > downloadedVersion) {

            // Temp files are used in place only when strictly newer than installed, shipped and
            // downloaded.
            configurationListener.initializeSDKWithExternalModels(context, licenseConfiguration, tempVersion)

        } else if (downloadedVersion == JalbevanSDKImpl.VERSION) {
            // Downloaded files are used only when they match JalbevanSDKImpl.VERSION exactly, and
            // they are moved to temp before initialization.
            jalbevanFileManager.transferFilesFromDownloadFolderToTemp(context)
            //init SDK with downloaded files
            configurationListener.initializeSDKWithExternalModels(
                context,
                licenseConfiguration,
                downloadedVersion
            )
        } else {
            // Example: with every version 0 and a nonzero JalbevanSDKImpl.VERSION, no branch above
            // matches, so files are requested and the status reports downloading.
            downloadCurrentVersion(context, url, availableFiles)
            JalbevanStatus.downloading()
        }
    }

    private fun downloadCurrentVersion(
        context: Context,
        url: String?,
        fileTypes: List<SDKFileType>
    ) {
        // Passes the listener only the types that getFilesMissingFromFolder reports for the
        // CACHE_DOWNLOAD folder, not the full list.
        val filesToDownload = jalbevanFileManager.getFilesMissingFromFolder(context, JalbevanFileManager.CACHE_DOWNLOAD, fileTypes)
        configurationListener.downloadFiles(context, url, filesToDownload)
    }
}
