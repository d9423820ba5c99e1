package com.example.watch_flutter_plugin.utils

/**
 * Kept to 23 characters because older Android versions reject longer log tags.
 */
val Any.TAG: String get() = this::class.java.simpleName.take(23)
