/*
 * Pairs an origin ID with the source it came from.
 */
package ai.jalbevan.passiosdk.passiofood.data.model.internal

data class FoodItemOrigin(val id: String, val source: String)
