package ai.jalbevan.passiosdk.passiofood.data

const val NO_LABEL = "No Label"
/**
 * File-private, while the other constants here are public.
 */
private const val DB_TAG = "JalbevanDBHelper"
const val PLACEHOLDER_ICON = "_foodItemIcon.png"
const val BARCODE_ICON = "_barcodeIcon.png"
const val OCR_ICON = "_brandedIcon.png"
