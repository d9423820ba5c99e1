/*
 * Carries a single integer state under the JSON key state; it is nullable and may be absent.
 */
package com.dorletra.entity

import com.google.gson.annotations.SerializedName

data class StateChange(
    @SerializedName("state") val state: Int?,
)
