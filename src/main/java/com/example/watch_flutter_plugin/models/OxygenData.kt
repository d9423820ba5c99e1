/*
 * One blood oxygen sample: an Int value with its Long time.
 */
package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName

data class OxygenData(@SerializedName("oxygen") val oxygen:Int,
                      @SerializedName("time") val time : Long)
