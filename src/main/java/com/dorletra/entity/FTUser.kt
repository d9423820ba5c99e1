/*
 * Holds a user profile in mutable Gson-mapped fields that can be changed after construction; each
 * field holds -1 until it is assigned.
 */
package com.dorletra.entity

import com.google.gson.annotations.SerializedName

data class FTUser(
    @SerializedName("sex") var sex: Int = -1,
    @SerializedName("age") var age: Int = -1,
    @SerializedName("dateOfBirth") var dateOfBirth: Long = -1,
    @SerializedName("weight") var weight: Int = -1,
    @SerializedName("height") var height: Int = -1,
    @SerializedName("adc") var adc: Int = -1,
    @SerializedName("appMode") var appMode: Int = -1
)
