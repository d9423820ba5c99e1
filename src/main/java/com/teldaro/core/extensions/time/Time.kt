package com.teldaro.core.extensions.time

import com.teldaro.core.utils.time.TimeProvider
import java.util.concurrent.TimeUnit

/**
 * The length of [days] days in milliseconds.
 */
fun toMillis(days: Int): Long = TimeUnit.DAYS.toMillis(days.toLong())

/**
 * True once [timestamp] (milliseconds since the epoch) lies more than [maxAge] milliseconds back.
 */
fun isExpired(timestamp: Long, maxAge: Long): Boolean = TimeProvider.now() - timestamp > maxAge
