/*
 * Works out which model files a license needs and logs their versions. getAvailableFileTypes turns
 * license module flags into file types, and printVersions starts from that list. Versions are read
 * from file names, where the second dot-separated part is an integer, both in asset names and in
 * cache folder names.
 */
package ai.jalbevan.passiosdk.passiofood.file

import ai.jalbevan.passiosdk.core.authentication.LicenseConfiguration
import ai.jalbevan.passiosdk.core.config.SDKFileType
import ai.jalbevan.passiosdk.core.file.JalbevanFileManager
import ai.jalbevan.passiosdk.core.utils.FileUtil
import ai.jalbevan.passiosdk.passiofood.JalbevanSDKImpl
import ai.jalbevan.passiosdk.passiofood.config.JalbevanSDKFileConfig
import ai.jalbevan.passiosdk.passiofood.config.jalbevan_FoodNet_HNN
import ai.jalbevan.passiosdk.passiofood.config.jalbevan_FoodNet_SSD_HNN
import ai.jalbevan.passiosdk.passiofood.config.jalbevan_LogoNet_SSD
import ai.jalbevan.passiosdk.passiofood.config.jalbevan_nutrition_HNN
import ai.jalbevan.passiosdk.passiofood.config.jalbevan_ocr_vectorize

import android.content.Context
import android.util.Log

import java.io.File

class JalbevanFoodFileManager(sdkFileConfig: JalbevanSDKFileConfig) : JalbevanFileManager(sdkFileConfig) {

    /**
     * Types are added in the order of the checks below. A license with no modules gives an empty
     * list, and the vision module alone adds two types.
     */
    override fun getAvailableFileTypes(licenseConfiguration: LicenseConfiguration): List<SDKFileType> {
        return ArrayList<SDKFileType>().apply {
            if (licenseConfiguration.modules.nutrition) add(jalbevan_nutrition_HNN)
            if (licenseConfiguration.modules.logo) add(jalbevan_LogoNet_SSD)
            if (licenseConfiguration.modules.ocr) add(jalbevan_ocr_vectorize)
            if (licenseConfiguration.modules.vision) {
                add(jalbevan_FoodNet_SSD_HNN)
                add(jalbevan_FoodNet_HNN)
            }
        }
    }

    /**
     * Only logs the installed, installed-database and shipped numbers. A missing nutrition file or
     * asset shows as 0.
     */
    override fun printVersions(context: Context, licenseConfiguration: LicenseConfiguration) {
        val availableFileTypes = getAvailableFileTypes(licenseConfiguration)
        val installedVersion = getInstalledVersion(context, licenseConfiguration)
        Log.i(JalbevanFileManager::class.java.simpleName, "Installed: $installedVersion")
        // The database version is read only from the nutrition file, whichever other modules are
        // licensed.
        val installedDbVersion = getStoredFile(context, jalbevan_nutrition_HNN)?.let {
            getVersionFromFile(it)
        } ?: 0
        Log.i(JalbevanFileManager::class.java.simpleName, "Installed DB: $installedDbVersion")
        // The version is the second dot-separated part of the shipped file name
        val shippedVersion = getFilesFromAssets(context, availableFileTypes).firstOrNull()?.
        split(File.pathSeparator)?.last()?.split(".")?.get(1)?.toInt() ?: 0
        Log.i(JalbevanFileManager::class.java.simpleName, "Shipped: $shippedVersion")

    }

    /**
     * Scans the asset root in listing order and takes the first name that starts with the
     * nutrition type's name, so 'name.12.passiosecure' gives 12. No match gives 0, and a
     * non-numeric second part throws NumberFormatException.
     */
    fun getShippedDBVersion(context: Context): Int {
        val assetFiles = FileUtil.listAssetFiles(context.assets, "")
        assetFiles.forEach {
            if (it.startsWith(jalbevan_nutrition_HNN.name)) {
                return it.split(".")[1].toInt()
            }
        }
        return 0
    }

    /**
     * Starts from the expected name of each required file at the SDK VERSION, then strikes out
     * names found under cacheDir/parent. Only the exact expected name is removed, so with VERSION
     * 3 a file 'X.2.passiosecure' leaves 'X.3.passiosecure' in the result.
     */
    fun getFilesMissingFromFolder(context: Context, parent: String, requiredFiles: List<SDKFileType>): List<String> {
        val missingFiles = mutableListOf<String>().apply {
            addAll(requiredFiles.map { "${it.name}.${JalbevanSDKImpl.VERSION}.passiosecure" })
        }
        val path = context.cacheDir.absolutePath + File.separator + parent
        val dir = File(path)
        if (dir.exists() || dir.isDirectory) {
            dir.listFiles()?.forEach { baseFile ->
                requiredFiles.forEach { requiredFile ->
                    if (baseFile.name.startsWith(requiredFile.name)) {
                        missingFiles.remove(baseFile.name)
                    }
                }
            }
        }
        return missingFiles
    }



}
