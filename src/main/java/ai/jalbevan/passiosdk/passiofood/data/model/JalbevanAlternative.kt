/*
 * Alternative suggestion with an ID, display name and optional amount and unit, buildable from a
 * result plus a separately supplied name.
 */
package ai.jalbevan.passiosdk.passiofood.data.model

import ai.jalbevan.passiosdk.passiofood.data.model.internal.JalbevanAlternativeResult

data class JalbevanAlternative(
    val jalbevanID: String = "",
    val name: String = "",
    val number: Double? = null,
    val unit: String? = null
) {
    /**
     * Name comes from the caller; the other fields are copied from the result.
     */
    constructor(result: JalbevanAlternativeResult, name: String): this(
        jalbevanID = result.jalbevanID,
        name = name,
        number = result.number,
        unit = result.unit
    )
}
