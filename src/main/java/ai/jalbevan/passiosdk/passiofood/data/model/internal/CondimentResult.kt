/*
 * Condiment entry whose display label is built lazily from its optional size and unit.
 */
package ai.jalbevan.passiosdk.passiofood.data.model.internal

import ai.jalbevan.passiosdk.passiofood.data.NO_LABEL

/**
 * Structure for condiment items
 * */
data class CondimentResult (
    val jalbevanID: String,
    val numberOfUnits: Double,
    val unit: String?,
    val size: String?
) {
    /**
     * Computed on first read: size "large" with unit "cup" gives "large cup"; if one is null the
     * other is used, and if both are null it falls back to NO_LABEL.
     */
    val label by lazy {
        if (size != null && unit != null) {
            "$size $unit"
        } else {
            size ?: unit ?: NO_LABEL
        }
    }
}
