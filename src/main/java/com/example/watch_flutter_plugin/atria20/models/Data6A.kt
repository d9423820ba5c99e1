/*
 * Data class wrapping one HealthRriData value as its only property.
 */
package com.example.watch_flutter_plugin.atria20.models

data class Data6A(val rriData: HealthRriData)
