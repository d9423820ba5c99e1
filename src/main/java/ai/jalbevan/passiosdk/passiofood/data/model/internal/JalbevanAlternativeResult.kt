package ai.jalbevan.passiosdk.passiofood.data.model.internal

/**
 * number and unit default to null, so only jalbevanID is required.
 */
data class JalbevanAlternativeResult(
    val jalbevanID: String,
    val number: Double? = null,
    val unit: String? = null
)
