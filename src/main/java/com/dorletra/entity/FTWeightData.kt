/*
 * Wraps a single weight reading as an immutable value under the JSON key weight.
 */
package com.dorletra.entity

import com.google.gson.annotations.SerializedName

data class FTWeightData(
    @SerializedName("weight") val weight: Double,
)
