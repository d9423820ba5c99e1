/*
 * Tests the Retrofit service that TeldaRoNetwork builds against the back office run by
 * TestBackOffice: which calls carry the visitor's bearer token and client headers, the path each
 * request reaches, what the back office stores, and how refusals come back. Each test first signs
 * in a new visitor, which clears the recorded requests and resets TeldaRoNetwork, so
 * server.requests.last() is always the call just made by that test. Bodies run in runBlocking
 * because the service methods suspend.
 */
package com.teldaro.internal.network

import android.os.Build
import com.teldaro.internal.network.TestBackOffice.server
import com.teldaro.internal.network.TestBackOffice.signIn
import com.teldaro.internal.network.requests.Attribute
import com.teldaro.internal.network.requests.DelayedEvents
import com.teldaro.internal.network.requests.Event
import com.teldaro.internal.network.requests.RecordError
import com.teldaro.internal.network.requests.User
import com.teldaro.internal.network.responses.Config
import com.teldaro.internal.network.responses.Question
import com.teldaro.internal.network.responses.QuestionType
import com.teldaro.internal.network.responses.Survey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class TeldaRoServiceTest {
  /**
   * A getter, so each use reads the service as TeldaRoNetwork holds it at that moment.
   */
  private val service get() = TeldaRoNetwork.service

  @Test
  fun configIsFetchedWithoutAuthentication() = runBlocking {
    signIn()
    assertEquals(Config(mapOf("surveysEnabled" to true, "maxSurveysPerDay" to 1.0)), service.getConfig())
    val request = server.requests.last()
    assertEquals("/1/environments/demo/config", request.path)
    // The config call carries no token even though the visitor is signed in.
    assertNull(request.headers["authorization"])
  }

  @Test
  fun visitorsSendTheBearerTokenAndTheClientHeaders() = runBlocking {
    val visitor = signIn()
    // The sign-in request itself, getUserAnonymous, went out without a token.
    assertNull(server.requests.last().headers["authorization"])
    // Set after sign-in, the language still reaches the next request as accept-language.
    TeldaRoNetwork.language = "fr-FR"
    assertEquals(visitor.id, service.getUser(User("app-user")).userId)
    assertEquals("Bearer ${visitor.token}", server.requests.last().headers["authorization"])
    assertEquals(visitor.id, service.updateUser(User("renamed")).userId)
    val request = server.requests.last()
    assertEquals("/1/environments/demo/visitors/${visitor.id}", request.path)
    // The update replaces the stored user with just the new userId.
    assertEquals(mapOf("userId" to "renamed"), visitor.user)
    // Every visitor call carries these client headers; the environment is the "demo" set at
    // sign-in.
    for (header in listOf("teldaro-platform" to "android", "user-agent" to TeldaRoNetwork.appInfo.toString(),
        "x-ul-sdk-version" to "2.1.3", "x-ul-os-api-level" to Build.VERSION.SDK_INT.toString(),
        "accept-language" to "fr-FR", "x-ul-environment" to "demo")) {
      assertEquals(header.second, request.headers[header.first])
    }
  }

  @Test
  fun withoutCredentialsTheBackOfficeRefuses() = runBlocking {
    signIn()
    // Drops the credentials, so the next call goes out with no authorization header.
    TeldaRoNetwork.clear()
    val reported = mutableListOf<String>()
    // The listener is shared, so it is reset right after the call, before any assertion can fail
    // and leave it set for other tests.
    ErrorReportingInterceptor.listener = object : ErrorReportingInterceptor.ErrorListener {
      override fun onException(exception: Exception) { reported += exception.toString() }
      override fun onErrorResponse(response: String) { reported += response }
    }
    val error = runCatching { service.sendEvent(Event("opened")) }.exceptionOrNull() as HttpException
    ErrorReportingInterceptor.listener = null
    assertEquals(401, error.code())
    assertNull(server.requests.last().headers["authorization"])
    // Exactly one report is expected, and it mentions code=401.
    assertEquals(listOf(true), reported.map { "code=401" in it })
  }

  @Test
  fun attributesAreStoredUnderTheirKey() = runBlocking {
    val visitor = signIn()
    assertEquals(204, service.updateVisitorAttribute("plan", Attribute("gold")).code())
    // The attribute path has no environment segment, unlike the visitor path.
    assertEquals("/1/visitors/${visitor.id}/attributes/plan", server.requests.last().path)
    assertEquals(mapOf("value" to "gold"), visitor.attributes["plan"])
  }

  @Test
  fun eventsAreStoredAndAnsweredWithTheSurveyTheyStart() = runBlocking {
    val visitor = signIn()
    // An event that starts no survey is answered with an empty Survey().
    assertEquals(Survey(), service.sendEvent(Event("opened")))
    // Delayed events take the authorization and visitor id as arguments rather than from
    // TeldaRoNetwork's state.
    val survey = service.sendDelayedEvents(
      DelayedEvents(listOf(Event("viewed"), Event("checkout"))), TeldaRoNetwork.authorization!!, visitor.id)
    assertEquals(7, survey.id)
    assertEquals(Question("q-rate", QuestionType.rating), survey.questions[0])
    // Events from both calls are kept, in the order sent.
    assertEquals(listOf("opened", "viewed", "checkout"), visitor.events.map { (it as Map<*, *>)["name"] })
  }

  @Test
  fun surveysAreFetchedByIdForTheVisitor() = runBlocking {
    signIn()
    val survey = service.getSurvey(surveyId = "8", vid = TeldaRoNetwork.userIdNumber)
    assertEquals(Survey(8, "group-8", listOf(Question("q-open", QuestionType.open))), survey)
    // An unknown survey id is refused with 404, thrown as an HttpException.
    assertEquals(404, (runCatching { service.getSurvey(surveyId = "9", vid = TeldaRoNetwork.userIdNumber) }
      .exceptionOrNull() as HttpException).code())
  }

  @Test
  fun errorsAreRecordedWithTheirHeader() = runBlocking {
    signIn()
    // The token and a header value are passed in; the back office records the header value with
    // the message.
    val response = service.recordDelayedError(RecordError("crash"), TeldaRoNetwork.authorization!!, "worker")
    assertEquals(204, response.code())
    assertEquals("worker" to mapOf("message" to "crash"), server.errors.last())
    // This call returns its response, so a wrong token comes back as a 401 code rather than a
    // thrown HttpException.
    assertEquals(401, service.recordDelayedError(RecordError("crash"), "Bearer wrong", "worker").code())
  }
}
