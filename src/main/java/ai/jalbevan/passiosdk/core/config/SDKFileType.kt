/*
 * Kind of SDK file; ModelConfiguration matches file-name prefixes against name.
 */
package ai.jalbevan.passiosdk.core.config

interface SDKFileType {

    val name: String

}
