/*
 * Log tags taken from class simple names, cut to 23 characters.
 */
package com.example.watch_flutter_plugin.utils

val Any.TAG: String get() = this::class.java.simpleName.take(23)

@JvmName("tagOf")
fun Any.getTAG(): String = TAG

@JvmName("tagFor")
fun getTAG(any: Any): String = any.TAG
