/*
 * Carries a single integer status under the JSON key status; it is nullable and may be absent.
 */
package com.dorletra.entity

import com.google.gson.annotations.SerializedName

data class StatusChange(
    @SerializedName("status") val status: Int?,
)
