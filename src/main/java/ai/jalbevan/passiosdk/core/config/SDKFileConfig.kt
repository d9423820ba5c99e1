/*
 * Maps a file name to its SDKFileType, or null when unmatched.
 */
package ai.jalbevan.passiosdk.core.config

abstract class SDKFileConfig {

    abstract fun nameToSDKFileType(name: String): SDKFileType?
}
