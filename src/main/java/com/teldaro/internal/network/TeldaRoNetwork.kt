package com.teldaro.internal.network

import android.content.Context
import android.os.Build
import androidx.work.WorkManager
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.teldaro.internal.network.delayed.DelayedRequestScheduler
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object TeldaRoNetwork {

  /**
   * Http headers sent to the TeldaRo backoffice.
   */
  var appInfo = ClientInfo()
    private set

  /**
   * Remote URL for the TeldaRo backoffice: the `teldaro.baseUrl` system property, else the default
   * address.
   */
  val defaultBaseUrl by lazy {
    System.getProperty("teldaro.baseUrl") ?: "https://api.teldaro.com/"
  }

  /**
   * JSON of requests and answers; Kotlin classes are read and written through kotlin-reflect.
   */
  internal val moshi: Moshi by lazy { Moshi.Builder().add(KotlinJsonAdapterFactory()).build() }

  /**
   * Server request timeout.
   */
  private val timeoutSeconds = 20L

  /**
   * User Leap authorization header.
   */
  var authorization: String? = null
    private set

  /**
   * API language preference.
   */
  var language: String? = null

  /**
   * Environment identifier.
   */
  var environment: String? = null

  /**
   * Schedules delayed requests.
   */
  var delayedManager: DelayedRequestScheduler? = null
    private set

  /**
   * User identifier, as given and as a number.
   */
  private var _userId: String? = null
  private var _userIdNumber: Int? = null
  /**
   * Falls back to the number as text, so it is "0" when no id was given.
   */
  val userId: String
    get() =
      if (_userId.isNullOrEmpty()) {
        userIdNumber.toString()
      } else {
        _userId!!
      }
  /**
   * setCredentials(null, "abc") gives 0 here while userId stays "abc". "42" gives 42.
   */
  val userIdNumber: Int
    get() = _userIdNumber ?: 0

  /**
   * Reusable interface for [TeldaRoService].
   */
  var service = createService(defaultBaseUrl)
    /**
     * Built once with defaultBaseUrl. createService never replaces it.
     */
    private set

  /**
   * Create an [TeldaRoService] instance with the given base URL. Does not set the service instance.
   */
  fun createService(baseUrl: String) = OkHttpClient.Builder()
    .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
    .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
    .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
    .addInterceptor(AuthInterceptor)
    .addInterceptor(HeadersInterceptor)
    .addInterceptor(ErrorReportingInterceptor)
    .apply {
      ClientConfigurer.configure(this)
    }
    .build()
    .let {
      Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .client(it)
        .build()
    }
    .create(TeldaRoService::class.java)

  /**
   * Initialize [delayedManager] with the given context.
   */
  fun initialize(context: Context) {
    delayedManager = DelayedRequestScheduler(context, WorkManager.getInstance(context))
  }

  /**
   * Loads the application version from the context.
   */
  fun loadAppInfo(context: Context) {
    // Every other field is reset to its default. A null versionName becomes "Unknown".
    appInfo = ClientInfo(
      appVersion = context
        .packageManager
        .getPackageInfo(context.packageName, 0)
        ?.versionName ?: "Unknown"
    )
  }

  /**
   * Clears authentication credentials and the user id.
   */
  fun clear() {
    // language, environment, appInfo and delayedManager are kept.
    authorization = null
    _userId = null
    _userIdNumber = null
  }

  /**
   * Sets the authorization header from [userToken] when one is given and stores [userId].
   * The value of [userIdNumber] is 0 if [userId] is missing or parsing it raises any [Exception].
   */
  fun setCredentials(userToken: String?, userId: String?) {
    // A null token leaves any earlier authorization in place.
    userToken?.let {
      authorization = "Bearer $it"
    }
    // toInt() throws for non-numeric text such as "abc", and that case maps to 0.
    _userIdNumber = try {
      userId?.toInt() ?: 0
    } catch (exception: Exception) {
      0
    }
    _userId = userId
  }

  /**
   * Client app information for backoffice availability.
   */
  data class ClientInfo(
    val sdkVersion: String = "2.1.3",
    val osVersion: String = Build.VERSION.RELEASE ?: "Unknown",
    val appVersion: String = "Unknown",
    val deviceType: String = "${Build.MANUFACTURER ?: "Unknown"} - ${Build.MODEL ?: "Unknown"}",
  ) {
    override fun toString() =
      "TeldaRo/android;Version=$sdkVersion;OSVersion=$osVersion;AppVersion=$appVersion"
  }
}
