/*
 * Holds SDK setup options: context and key fixed at creation, offline, local-file, download, debug
 * and URL settings mutable; toString leaves out context, key and offlineMode.
 */
package ai.jalbevan.passiosdk.core.config

import android.content.Context
import android.net.Uri

class JalbevanConfiguration(val appContext: Context, val key: String) {

    var offlineMode = false
    var localFiles: List<Uri>? = null
    var sdkDownloadsModels = false
    var debugMode = 0
    var customURL: String? = null

    override fun toString(): String {
        return "localFiles: $localFiles, autoUpdate: $sdkDownloadsModels, debugMode: $debugMode, customURL: $customURL"
    }
}
