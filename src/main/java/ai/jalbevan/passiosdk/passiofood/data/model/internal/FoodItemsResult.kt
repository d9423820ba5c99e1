/*
 * Holds a food item's identifiers, icon, nutrition key and default serving, and turns that
 * serving's size and unit into one label.
 */
package ai.jalbevan.passiosdk.passiofood.data.model.internal

import ai.jalbevan.passiosdk.passiofood.data.NO_LABEL
import ai.jalbevan.passiosdk.passiofood.data.PLACEHOLDER_ICON

data class FoodItemsResult(
    val jalbevanID: String,
    val displayName: String,
    val filenameIcon: String = PLACEHOLDER_ICON,
    val nutritionID: String = "",
    val defaultNumber: Double = 1.0,
    val defaultUnit: String?,
    val defaultSize: String?
) {

    /**
     * Computed on first read; defaultNumber is left out, so size "large" with unit "egg" gives
     * "large egg", and NO_LABEL is used when both are null.
     */
    val defaultAmountLabel: String by lazy {
        when {
            defaultSize != null && defaultUnit != null -> "$defaultSize $defaultUnit"
            defaultSize != null -> defaultSize
            defaultUnit != null -> defaultUnit
            else -> NO_LABEL
        }
    }

}
