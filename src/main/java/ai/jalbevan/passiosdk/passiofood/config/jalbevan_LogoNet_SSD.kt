/*
 * Singleton file type whose name is jalbevan_LogoNet_SSD.
 */
package ai.jalbevan.passiosdk.passiofood.config

import ai.jalbevan.passiosdk.core.config.SDKFileType

object jalbevan_LogoNet_SSD : SDKFileType { override val name: String get() = "jalbevan_LogoNet_SSD" }
