/*
 * Singleton file type whose name is jalbevan_ocr_vectorize.
 */
package ai.jalbevan.passiosdk.passiofood.config

import ai.jalbevan.passiosdk.core.config.SDKFileType

object jalbevan_ocr_vectorize : SDKFileType { override val name: String get() = "jalbevan_ocr_vectorize" }
