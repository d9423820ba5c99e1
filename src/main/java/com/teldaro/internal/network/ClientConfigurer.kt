package com.teldaro.internal.network

import okhttp3.OkHttpClient

/**
 * Last step in building the backoffice HTTP client, after the timeouts and interceptors are set.
 */
object ClientConfigurer {
  /**
   * This build adds nothing to [builder].
   */
  fun configure(builder: OkHttpClient.Builder) = builder
}
