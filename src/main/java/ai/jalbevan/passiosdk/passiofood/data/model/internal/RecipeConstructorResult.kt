/*
 * Immutable value pairing a jalbevanID with a numeric amount and its unit string.
 */
package ai.jalbevan.passiosdk.passiofood.data.model.internal

data class RecipeConstructorResult(val jalbevanID: String, val number: Double, val unit: String)
