package ai.jalbevan.passiosdk.core.version

import ai.jalbevan.passiosdk.core.authentication.LicenseConfiguration
import ai.jalbevan.passiosdk.core.config.JalbevanStatus
import android.content.Context

/**
 * Both initializers take the license configuration and a version number, and report the outcome as
 * a JalbevanStatus.
 */
interface ConfigurationListener {
    fun downloadFiles(context: Context, url: String?, files: List<String>)
    fun initializeSDKWithAssetModels(context: Context,licenseConfiguration: LicenseConfiguration, version:Int): JalbevanStatus
    fun initializeSDKWithExternalModels(context: Context,licenseConfiguration: LicenseConfiguration,version:Int): JalbevanStatus
}
