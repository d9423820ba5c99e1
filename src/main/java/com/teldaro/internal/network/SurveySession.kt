package com.teldaro.internal.network

import com.teldaro.core.utils.time.TimeProvider
import com.teldaro.internal.network.requests.SurveyAnswer
import com.teldaro.internal.network.requests.SurveyAnswerData
import com.teldaro.internal.network.requests.SurveyHistory
import com.teldaro.internal.network.requests.SurveyHistoryAction
import com.teldaro.internal.network.responses.Question
import com.teldaro.internal.network.responses.QuestionType
import com.teldaro.internal.network.responses.Survey

/**
 * State container for a displayed survey.
 *
 * Tracks user's progress and visible state. After user completes the survey submits a
 * [SurveyAnswer] through the callback.
 * Records impressions when the survey is shown and when it is closed.
 *
 * @param survey Survey model associated with the session.
 * @param callback SurveySubmitterCallback instance. Dispatches any answer or impression event.
 */
class SurveySession(
  private val survey: Survey,
  private val callback: SurveySubmitterCallback,
  seen: Boolean,
  closed: Boolean,
  submitted: Boolean,
  currentPage: Int,
  responses: List<SurveyAnswerData>,
) {
  /**
   * Current page.
   */
  var currentPage: Int = currentPage
    private set

  /**
   * Survey responses.
   */
  val responses get() = _responses
  private var _responses = responses

  /**
   * Determines if survey has previously been shown to user.
   */
  var seen = seen
    private set

  /**
   * Set to `true` after survey has been closed.
   */
  private var closed = closed

  /**
   * True if survey responses have been submitted.
   */
  val submitted get() = _submitted
  private var _submitted = submitted

  /**
   * Set current page.
   */
  fun setCurrentPage(page: Int) {
    // Without an id or uid the page is not updated either.
    val surveyId = survey.id ?: return
    val responseGroupUid = survey.uid ?: return

    if (currentPage == page) return
    // The event carries the new page and is sent before currentPage changes. Moving to the current
    // page sends nothing.
    callback.submitHistory(createHistory(surveyId, page, responseGroupUid, SurveyHistoryAction.seen))
    currentPage = page
  }

  /**
   * Marks the survey as seen.
   */
  fun markSeen(launchTimeMillis: Long? = null) {
    val surveyId = survey.id ?: return
    val responseGroupUid = survey.uid ?: return
    // Only the first call sends an event. Its null page makes it an impression in createHistory.
    if (!seen) {
      seen = true
      callback.submitHistory(createHistory(
          surveyId,
          null,
          responseGroupUid,
          SurveyHistoryAction.seen,
          timeMillis = launchTimeMillis
      ))
    }
  }

  /**
   * Mark the survey as closed by the user.
   */
  fun close() {
    // Once set, reportClosed sends no closed event.
    closed = true
  }

  /**
   * Submits the collected answers of the survey.
   */
  fun submit() {
    // Publish close event before any possible early return
    reportClosed()
    val surveyId = survey.id ?: return
    val responseGroupUid = survey.uid ?: return

    // Repeated submit calls never resend answers once they have been submitted.
    if (_responses.isEmpty() || submitted) return
    callback.submitAnswer(surveyId, SurveyAnswer(
        responses = _responses,
        responseGroupUid = responseGroupUid
    ))

    // Mark submitted after sending the answer.
    _submitted = true
  }

  /**
   * Adds an answer to the question at index [question]. An empty answer to an open question is
   * stored with a `null` response.
   *
   * @param question Index of the question answered.
   * @param response Response value for the question.
   */
  fun addAnswer(question: Int, response: Any, answerDate: Long) {
    // Out-of-range indexes are ignored.
    val q = findQuestion(question) ?: return
    var parsedResponse: Any? = response
    // Open questions with answer "" are not answers
    if (response == "" && q.type == QuestionType.open) parsedResponse = null
    // createdAt is null for an empty open answer, while clientTimeMillis always keeps answerDate.
    val createdAt = if (parsedResponse != null) TimeProvider.now() else null
    // Appends rather than replaces, so answering the same question twice keeps both entries. +=
    // builds a new list, so a list read earlier from responses does not change.
    _responses += SurveyAnswerData(
        questionUid = q.uid,
        response = parsedResponse,
        createdAt = createdAt,
        clientTimeMillis = answerDate
    )
  }

  /**
   * Report survey as closed.
   */
  private fun reportClosed() {
    val surveyId = survey.id ?: return
    val responseGroupUid = survey.uid ?: return

    if (closed) return
    callback.submitHistory(createHistory(surveyId, currentPage, responseGroupUid, SurveyHistoryAction.closed))
    closed = true
  }

  /**
   * Find the question matching the index.
   *
   * @param question Index of question to find.
   */
  private fun findQuestion(question: Int): Question? {
    if (survey.questions.size > question && question >= 0) return survey.questions[question]
    return null
  }

  /**
   * Generates [SurveyHistory] instances with survey and user information.
   */
  companion object {
    /**
     * Creates a new [SurveyHistory].
     *
     * @param surveyId Survey external identifier.
     * @param page Page number.
     * @param responseGroupUid Response group UID.
     * @param action Recorded action.
     * @param timeMillis Time when the history is created, in milliseconds.
     */
    fun createHistory(
        surveyId: Int,
        page: Int?,
        responseGroupUid: String,
        action: SurveyHistoryAction,
        timeMillis: Long? = null
    ): SurveyHistory {
      val environment = TeldaRoNetwork.environment ?: ""
      val userId = TeldaRoNetwork.userId
      // True only for a seen action with no page, as sent by markSeen. Page changes are never
      // impressions.
      val isImpression = page == null && action == SurveyHistoryAction.seen
      // Without a time the default of SurveyHistory is used
      return if (timeMillis == null) {
        SurveyHistory(
            environment = environment,
            surveyId = surveyId,
            page = page,
            userId = userId,
            isImpression = isImpression,
            action = action,
            responseGroupUid = responseGroupUid
        )
      } else {
        SurveyHistory(
            environment = environment,
            surveyId = surveyId,
            page = page,
            userId = userId,
            isImpression = isImpression,
            action = action,
            responseGroupUid = responseGroupUid,
            clientTimeMillis = timeMillis
        )
      }
    }
  }
}
