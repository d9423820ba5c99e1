/*
 * Models a scanned watch or band, and decides from its advertised name which device family it
 * belongs to and which health features it has. Each check upper-cases the name and the listed
 * fragments in the English locale and tests substring containment, so matching ignores case and
 * any surrounding text. Feature flags default from the name but can be passed in explicitly.
 */
package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName
import java.util.Locale

class Watch(
    macAddress: String,
    name: String,
    rssi: Int = 0,
    serialNumber: String = "",
    hwRawInfo: String = "",
    @SerializedName("isTemperatureSupported")
    val isTemperatureSupported: Boolean = name.isFeatureSupported(FEATURE_TEMPERATURE_SUPPORTED_DEVICES),
    @SerializedName("isBloodSupported")
    val isBloodSupported: Boolean = name.isFeatureSupported(FEATURE_BLOOD_OXYGEN_SUPPORTED_DEVICES),
    @SerializedName("isRemSleepSupported")
    val isRemSleepSupported: Boolean = name.isFeatureSupported(FEATURE_REM_SLEEP_SUPPORTED_DEVICES)
) : BTDevice(
    macAddress = macAddress,
    name = name,
    rssi = rssi,
    serialNumber = serialNumber,
    hwRawInfo = hwRawInfo
) {
    override fun toString(): String {
        return "Watch(macAddress=$macAddress, name=$name, rssi=$rssi, serialNumber=$serialNumber, " +
            "hwRawInfo=$hwRawInfo isTemperatureSupported=$isTemperatureSupported, " +
            "isBloodOxygenSupported=$isBloodSupported, isRemSleepSupported=$isRemSleepSupported)"
    }
}

private val ATRIA_10_NAMES: Array<String> = arrayOf(
    "H026",
    "HATRIA",
)

private val ATRIA_20_NAMES: Array<String> = arrayOf(
    "ATRIAPRO",
    "ATRIA 2.0",
)

private val ATRIA_3b_NAMES: Array<String> = arrayOf(
    "E86"
)

private val BAND = arrayOf(
    "Band 1.0"
)

/**
 * This is the default list for isWatchOrBand, and it includes BAND, so a band name also matches.
 */
private val ALL_ATRIA_NAMES = ATRIA_10_NAMES + ATRIA_20_NAMES + ATRIA_3b_NAMES + BAND

private val FEATURE_TEMPERATURE_SUPPORTED_DEVICES = ATRIA_20_NAMES + ATRIA_3b_NAMES
private val FEATURE_BLOOD_OXYGEN_SUPPORTED_DEVICES = ATRIA_20_NAMES + ATRIA_3b_NAMES
private val FEATURE_REM_SLEEP_SUPPORTED_DEVICES = ATRIA_20_NAMES

fun isBand(name: String): Boolean = name.isWatchOrBand(BAND)

fun isAtria3bWatch(watchName: String): Boolean = watchName.isWatchOrBand(ATRIA_3b_NAMES)

fun isAtria20Watch(watchName: String): Boolean = watchName.isWatchOrBand(ATRIA_20_NAMES)

fun isAtria10Watch(watchName: String): Boolean = watchName.isWatchOrBand(ATRIA_10_NAMES)

/**
 * A null receiver returns false. Families can overlap: "HATRIA 2.0" contains both "HATRIA" and
 * "ATRIA 2.0", so isAtria10Watch and isAtria20Watch both return true.
 */
fun String?.isWatchOrBand(possibleNames: Array<String> = ALL_ATRIA_NAMES): Boolean {
    val watchName = this ?: return false
    val upperCaseWatchName = watchName.uppercase(Locale.ENGLISH)
    return possibleNames.any { possibleWatchName ->
        upperCaseWatchName.contains(possibleWatchName.uppercase(Locale.ENGLISH))
    }
}

/**
 * This matches the same way as isWatchOrBand but needs an explicit list; an empty list always
 * returns false.
 */
fun String?.isFeatureSupported(supportedFeatureWatchNames: Array<String>): Boolean {
    val watchName = this ?: return false
    val upperCaseWatchName = watchName.uppercase(Locale.ENGLISH)
    return supportedFeatureWatchNames.any { supportedFeatureWatchName ->
        upperCaseWatchName.contains(supportedFeatureWatchName.uppercase(Locale.ENGLISH))
    }
}
