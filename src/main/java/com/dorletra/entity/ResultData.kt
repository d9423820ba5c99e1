/*
 * Pairs a result index with result text; both are nullable, so either may be missing.
 */
package com.dorletra.entity

import com.google.gson.annotations.SerializedName

data class ResultData(
    @SerializedName("resultIndex") val resultIndex: Int?,
    @SerializedName("result") val result: String?,
)
