/*
 * Holds recognition switches and a language, builds them from a channel map or from defaults, and
 * passes them between Android components as a Parcelable. Both fromJson and byDefault fall back to
 * every switch on and language "en". writeToParcel and Creator.createFromParcel must agree on
 * field order: five booleans written as ints, then the language string.
 */
package co.telrimex.jalbevan_flutter.models

import android.os.Parcel
import android.os.Parcelable

/**
 * Configures which kinds of recognition are enabled.
 *
 * @param detectBarcodes enables barcode detection
 * @param detectFood enables food detection
 * @param detectNutritionFacts enables nutrition facts detection
 * @param detectOCR enables OCR detection
 * @param isSingleResult indicates whether a single result should be returned
 * @param language recognition language
 */
data class RecognitionConfig(
    val detectBarcodes: Boolean,

    val detectFood: Boolean,

    val detectNutritionFacts: Boolean,

    val detectOCR: Boolean,

    val isSingleResult: Boolean,

    val language: String,
) : Parcelable {
    companion object {
        private const val defaultLanguage: String = "en"
        @JvmField
        val CREATOR: Parcelable.Creator<RecognitionConfig> = Creator()

        /**
         * For example, {"detectOCR": false} yields every switch true except detectOCR, with
         * language "en".
         */
        fun fromJson(json: Map<String, Any>): RecognitionConfig {
            // A missing or null key falls back to true, but a present value of another type makes
            // the cast throw ClassCastException.
            val detectBarcodes = if (json["detectBarcodes"] != null) json["detectBarcodes"] as Boolean else true
            val detectFood = if (json["detectFood"] != null) json["detectFood"] as Boolean else true
            val detectNutritionFacts = if (json["detectNutritionFacts"] != null) json["detectNutritionFacts"] as Boolean else true
            val detectOCR = if (json["detectOCR"] != null) json["detectOCR"] as Boolean else true
            val isSingleResult = if (json["isSingleResult"] != null) json["isSingleResult"] as Boolean else true
            val language = if (json["language"] != null) json["language"] as String else defaultLanguage

            return RecognitionConfig(detectBarcodes, detectFood, detectNutritionFacts, detectOCR, isSingleResult, language)
        }

        fun byDefault(): RecognitionConfig {
            return RecognitionConfig(
                true,
                true,
                true,
                true,
                true,
                defaultLanguage
            )
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (detectBarcodes) 1 else 0)
        parcel.writeInt(if (detectFood) 1 else 0)
        parcel.writeInt(if (detectNutritionFacts) 1 else 0)
        parcel.writeInt(if (detectOCR) 1 else 0)
        parcel.writeInt(if (isSingleResult) 1 else 0)
        // createFromParcel reads the fields back in exactly this order, so a new field has to go
        // at the same position in both methods.
        parcel.writeString(language)
    }

    class Creator : Parcelable.Creator<RecognitionConfig> {
        /**
         * Any nonzero int reads as true, and a null language string makes the !! throw
         * NullPointerException.
         */
        override fun createFromParcel(parcel: Parcel): RecognitionConfig {
            return RecognitionConfig(
                detectBarcodes = parcel.readInt() != 0,
                detectFood = parcel.readInt() != 0,
                detectNutritionFacts = parcel.readInt() != 0,
                detectOCR = parcel.readInt() != 0,
                isSingleResult = parcel.readInt() != 0,
                language = parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<RecognitionConfig?> {
            return arrayOfNulls(size)
        }
    }
}
