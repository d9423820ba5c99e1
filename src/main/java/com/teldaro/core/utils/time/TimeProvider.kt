package com.teldaro.core.utils.time

/**
 * Source of the current time.
 */
object TimeProvider {
  /**
   * Milliseconds since the epoch.
   */
  fun now(): Long = System.currentTimeMillis()
}
