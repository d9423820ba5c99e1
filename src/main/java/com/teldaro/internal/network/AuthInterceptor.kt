/*
 * Attaches the stored Authorization header to outgoing OkHttp requests unless the request opts out
 * through a marker header.
 */
package com.teldaro.internal.network

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

object AuthInterceptor : Interceptor {

  @Throws(IOException::class)
  override fun intercept(chain: Interceptor.Chain): Response {
    val originalRequest = chain.request()
    val authenticatedRequest = originalRequest.newBuilder()

    // Either marker header, with any value, suppresses Authorization; the marker headers stay on
    // the request.
    val skipAuth = originalRequest.header("No-Authentication") != null
    val delayAuth = originalRequest.header("Delayed-Authentication") != null

    if (!skipAuth && !delayAuth) {
      // Nothing is added while credentials are unset.
      TeldaRoNetwork.authorization?.let { authenticatedRequest.addHeader("Authorization", it) }
    }

    return chain.proceed(authenticatedRequest.build())
  }
}
