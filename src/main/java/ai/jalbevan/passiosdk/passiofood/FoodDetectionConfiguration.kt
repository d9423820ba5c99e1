package ai.jalbevan.passiosdk.passiofood

/**
 * Every flag is a var, so one instance can be changed after it is built. Only visual detection is
 * on by default. Logo, barcode and OCR results come back in separate FoodCandidates lists, and
 * nutrition facts come back as their own listener argument.
 */
data class FoodDetectionConfiguration(
    /**
     *  By default framesPerSecond is set to `TWO`.
     */
    var framesPerSecond: JalbevanSDK.FramesPerSecond = JalbevanSDK.FramesPerSecond.TWO,
    /**
     *  By default detectVisual is set to `true` so you dont need to do anything unless you want to disable food scanning.
     */
    var detectVisual: Boolean = true,
    /**
     *  It is set to `false` by default. Set it to `true` to enable fast food logo detection. You
     *  will get them from completion block as `logoCandidates`.
     */
    var detectLogos: Boolean = false,
    /**
     *  It is set to `false` by default. Set it to `true` to enable Barcode detection. You
     *  will get them from completion block as `barcodeCandidates`.
     */
    var detectBarcodes: Boolean = false,
    /**
     *  It is set to `false` by default. Set it to `true` to enable raw OCR detection. You
     *  will get them from completion block as `ocrCandidates`.
     */
    var detectOCR: Boolean = false,
    /**
     *  It is set to `false` by default. Set it to `true` to enable Nutrition Facts analysis. You
     *  will get them from completion block as part of `nutritionFacts`.
     */
    var detectNutritionFacts: Boolean = false,

    /**
     *  It is set to `false` by default.
     */
    var removeLogoByLogoId: Boolean = false
)
