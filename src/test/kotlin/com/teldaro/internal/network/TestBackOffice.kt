/*
 * Starts the stub back office from its JSON file for the whole test run and signs in fresh
 * visitors for the network tests, resetting TeldaRoNetwork's state before each one.
 */
package com.teldaro.internal.network

import backoffice.BackOffice
import com.teldaro.internal.network.requests.User
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/**
 * One back office for the test run: TeldaRoNetwork builds its service once, from the
 * teldaro.baseUrl setting, so the server starts before TeldaRoNetwork is first used.
 */
object TestBackOffice {
  /**
   * The property is set as the object initialises, that is, the first time any test touches
   * TestBackOffice.
   */
  val server = BackOffice(File("stubs/backoffice/backoffice.json"))
    .also { System.setProperty("teldaro.baseUrl", it.url) }

  /**
   * A new visitor of environment "demo", signed in as a caller does.
   */
  fun signIn(): BackOffice.Visitor {
    // Fails early when the service was built from another URL, since it is built only once.
    check(TeldaRoNetwork.defaultBaseUrl == server.url) { "TeldaRoNetwork was used before the back office started" }
    // Cleared so tests can take requests.last() as their own call.
    server.requests.clear()
    TeldaRoNetwork.clear()
    TeldaRoNetwork.environment = "demo"
    TeldaRoNetwork.language = null
    TeldaRoNetwork.loadAppInfo(RuntimeEnvironment.getApplication())
    val authorization = runBlocking { TeldaRoNetwork.service.getUserAnonymous(User("app-user")) }
    TeldaRoNetwork.setCredentials(authorization.token, authorization.userId)
    // getValue throws if the back office holds no visitor for the id it just returned.
    return server.visitors.getValue(authorization.userId)
  }
}
