package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName

/**
 * Sealed, so every payload is a subclass in this package and fixes its own dataType.
 */
sealed class SyncData(@SerializedName("dataType") val dataType: Int)
