/*
 * Tests SurveySession against the back office that TestBackOffice runs. A session is built from
 * the survey that sending the "checkout" event starts, and it hands its history and answers to a
 * callback that forwards them to the service. Each test first signs in a new visitor, so that
 * visitor's history and answers hold only what the test's session sent.
 */
package com.teldaro.internal.network

import com.teldaro.internal.network.TestBackOffice.signIn
import com.teldaro.internal.network.requests.Event
import com.teldaro.internal.network.requests.SurveyAnswer
import com.teldaro.internal.network.requests.SurveyHistory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SurveySessionTest {
  /**
   * The caller's side, as in the README: what the session reports goes to the backoffice.
   */
  private val callback = object : SurveySubmitterCallback {
    // The callback methods are plain functions while the service calls suspend, so each one blocks
    // until its request is answered.
    override fun submitHistory(history: SurveyHistory) {
      runBlocking { TeldaRoNetwork.service.sendSurveyHistory(history.surveyId, history) }
    }

    override fun submitAnswer(surveyId: Int, answer: SurveyAnswer) {
      runBlocking { TeldaRoNetwork.service.sendSurveyAnswer(answer) }
    }
  }

  /**
   * The first argument is the survey that the "checkout" event answers with; the session starts
   * unseen, open, unsubmitted, on page 0 and with no responses.
   */
  private fun session() = SurveySession(
    runBlocking { TeldaRoNetwork.service.sendEvent(Event("checkout")) },
    callback, seen = false, closed = false, submitted = false, currentPage = 0, responses = emptyList()
  )

  /**
   * Reduces each history record, a map parsed from JSON, to survey id, action, page and impression
   * flag; JSON numbers come back as doubles, so page 1 reads as 1.0.
   */
  private fun actions(history: List<Pair<Int, Any>>) = history.map { (survey, record) ->
    record as Map<*, *>
    listOf(survey, record["action"], record["page"], record["isImpression"])
  }

  @Test
  fun aSessionReportsItsHistoryAndSubmitsItsAnswers() {
    val visitor = signIn()
    val session = session()
    session.markSeen(launchTimeMillis = 1000L)
    session.markSeen()
    session.setCurrentPage(1)
    session.addAnswer(0, 4, answerDate = 2000L)
    // An empty answer is sent with a null response and without createdAt, as the assertions below
    // show.
    session.addAnswer(1, "", answerDate = 3000L)
    session.submit()

    // Two "seen" records are expected, the first an impression with no page and the second on page
    // 1, then one "closed" on page 1 from submit.
    assertEquals(listOf(listOf(7, "seen", null, true), listOf(7, "seen", 1.0, false), listOf(7, "closed", 1.0, false)),
      actions(visitor.history))
    // The launch time given to the first markSeen is sent as that record's clientTimeMillis.
    assertEquals(1000.0, (visitor.history[0].second as Map<*, *>)["clientTimeMillis"])
    val answer = visitor.answers.single() as Map<*, *>
    assertEquals("group-7", answer["responseGroupUid"])
    val responses = (answer["responses"] as List<*>).map { it as Map<*, *> }
    assertEquals(listOf("q-rate" to 4.0, "q-why" to null), responses.map { it["questionUid"] to it["response"] })
    assertEquals(listOf(true, false), responses.map { it.containsKey("createdAt") })
  }

  @Test
  fun aClosedSessionWithoutAnswersSendsNothingOnSubmit() {
    val visitor = signIn()
    val session = session()
    session.addAnswer(5, "ignored", answerDate = 0L)
    // Closing before submit means submit sends neither history nor the answer added earlier.
    session.close()
    session.submit()
    assertEquals(emptyList<Any>(), visitor.history + visitor.answers)
  }

  @Test
  fun answersAreSubmittedOnce() {
    val visitor = signIn()
    val session = session()
    session.addAnswer(0, 2, answerDate = 0L)
    session.submit()
    session.addAnswer(0, 3, answerDate = 0L)
    // The second submit sends nothing more, even though a new answer was added after the first.
    session.submit()
    assertEquals(1, visitor.answers.size)
  }
}
