/*
 * Data class wrapping one HealthData value as its only property.
 */
package com.example.watch_flutter_plugin.atria20.models

data class Data6B(val healthData: HealthData)
