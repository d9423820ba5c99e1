/*
 * Reports failures of each OkHttp call to an optional listener without changing the outcome:
 * exceptions are passed on and rethrown, and non-2xx responses are reported as their toString text
 * but still returned.
 */
package com.teldaro.internal.network

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

object ErrorReportingInterceptor : Interceptor {
  @Throws(IOException::class)
  override fun intercept(chain: Interceptor.Chain): Response {
    val response = try {
      chain.proceed(chain.request())
    } catch (e: Exception) {
      listener?.onException(e)
      throw e
    }
    if (!response.isSuccessful) {
      listener?.onErrorResponse(response.toString())
    }
    return response
  }

  /**
   * While null, errors go unreported.
   */
  var listener: ErrorListener? = null

  interface ErrorListener {
    fun onException(exception: Exception)
    fun onErrorResponse(response: String)
  }
}
