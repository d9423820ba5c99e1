/*
 * Immutable value pairing an input jalbevanID with its input name; equality compares both fields.
 */
package ai.jalbevan.passiosdk.passiofood.data.model.internal

data class SynonymResult(val inputJalbevanID: String, val inputName: String)
