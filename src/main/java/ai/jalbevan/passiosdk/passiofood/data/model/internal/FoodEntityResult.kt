/*
 * Lightweight reference to a food entity: its ID, display name, icon file name and entity type.
 */
package ai.jalbevan.passiosdk.passiofood.data.model.internal

import ai.jalbevan.passiosdk.passiofood.data.PLACEHOLDER_ICON
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanIDEntityType

/**
 * If omitted, the icon defaults to PLACEHOLDER_ICON and the type to item.
 */
data class FoodEntityResult(
    val jalbevanID: String,
    val displayName: String,
    val filenameIcon: String = PLACEHOLDER_ICON,
    val entityType: JalbevanIDEntityType = JalbevanIDEntityType.item
)
