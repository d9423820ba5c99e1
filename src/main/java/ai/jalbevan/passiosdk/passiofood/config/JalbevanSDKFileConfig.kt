/*
 * Maps model name strings to the singleton SDKFileType objects declared in this package.
 */
package ai.jalbevan.passiosdk.passiofood.config

import ai.jalbevan.passiosdk.core.config.SDKFileConfig
import ai.jalbevan.passiosdk.core.config.SDKFileType

/**
 * A set of file types used by the Jalbevan SDK.
 */
class JalbevanSDKFileConfig: SDKFileConfig() {
    /**
     * Matching is exact on these five names. Any other string throws IllegalArgumentException, so
     * callers must pass names spelled as each object's name property.
     */
    override fun nameToSDKFileType(name: String): SDKFileType = when (name) {
        "jalbevan_FoodNet_HNN" -> jalbevan_FoodNet_HNN
        "jalbevan_FoodNet_SSD_HNN" -> jalbevan_FoodNet_SSD_HNN
        "jalbevan_nutrition_HNN" -> jalbevan_nutrition_HNN
        "jalbevan_ocr_vectorize" -> jalbevan_ocr_vectorize
        "jalbevan_LogoNet_SSD" -> jalbevan_LogoNet_SSD
        else -> throw IllegalArgumentException("No known string for JalbevanModel: ${this}")
    }
}
