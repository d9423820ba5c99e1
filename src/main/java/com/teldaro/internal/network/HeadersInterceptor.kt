/*
 * Adds client identification headers from TeldaRoNetwork to every outgoing request before passing
 * it on: platform, user agent, SDK, app, device and OS versions, API level, language and
 * environment.
 */
package com.teldaro.internal.network

import android.os.Build
import androidx.core.os.LocaleListCompat
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

object HeadersInterceptor : Interceptor {

  @Throws(IOException::class)
  override fun intercept(chain: Interceptor.Chain): Response {
    val req = chain.request().newBuilder()
    // addHeader appends, so a same-named header already on the request is kept and gains a second
    // value.
    req.addHeader("teldaro-platform", "android")
    // Uses ClientInfo.toString(), for example
    // "TeldaRo/android;Version=2.1.3;OSVersion=13;AppVersion=1.0".
    req.addHeader("user-agent", TeldaRoNetwork.appInfo.toString())
    req.addHeader("x-ul-sdk-version", TeldaRoNetwork.appInfo.sdkVersion)
    req.addHeader("x-ul-app-version", TeldaRoNetwork.appInfo.appVersion)
    req.addHeader("x-ul-device-type", TeldaRoNetwork.appInfo.deviceType)
    req.addHeader("x-ul-os-version", TeldaRoNetwork.appInfo.osVersion)
    req.addHeader("x-ul-os-api-level", Build.VERSION.SDK_INT.toString())
    req.addHeader("accept-language", resolveLanguage())
    // An unset environment is sent as an empty value rather than omitting the header.
    req.addHeader("x-ul-environment", TeldaRoNetwork.environment ?: "")
    return chain.proceed(req.build())
  }

  /**
   * A language set on TeldaRoNetwork wins; otherwise the device locale list is sent as
   * comma-separated tags, e.g. "en-US,fr-FR".
   */
  private fun resolveLanguage() =
    TeldaRoNetwork.language ?: LocaleListCompat.getDefault().toLanguageTags()
}
