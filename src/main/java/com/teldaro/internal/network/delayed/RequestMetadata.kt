package com.teldaro.internal.network.delayed

/**
 * What a queued request is sent with: the Authorization header, visitor and environment of the
 * moment it was queued, and that moment ([timestamp], milliseconds since the epoch).
 */
internal data class RequestMetadata(
  val authorization: String,
  val visitor: String,
  val environment: String,
  val timestamp: Long,
)
