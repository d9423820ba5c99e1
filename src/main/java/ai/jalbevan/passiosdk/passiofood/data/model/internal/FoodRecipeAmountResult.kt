/*
 * Holds one recipe amount; its lazy label joins size and unit with a space, falls back to
 * whichever is set, and otherwise gives NO_LABEL.
 */
package ai.jalbevan.passiosdk.passiofood.data.model.internal

import ai.jalbevan.passiosdk.passiofood.data.NO_LABEL

data class FoodRecipeAmountResult(
    val number: Double,
    val unit: String?,
    val size: String?
) {

    val label by lazy {
        when {
            size != null && unit != null -> "$size $unit"
            size != null -> size
            unit != null -> unit
            else -> NO_LABEL
        }
    }

}
