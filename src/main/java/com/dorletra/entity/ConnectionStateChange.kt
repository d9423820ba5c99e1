/*
 * Gson-mapped connection report; a missing isConnected JSON field leaves null.
 */
package com.dorletra.entity

import com.google.gson.annotations.SerializedName

data class ConnectionStateChange(@SerializedName("isConnected") val isConnected: Boolean?)
