package com.teldaro.internal.network

import com.teldaro.internal.network.requests.SurveyAnswer
import com.teldaro.internal.network.requests.SurveyHistory

/**
 * Receives what a [SurveySession] reports, for the caller to send to the backoffice.
 */
interface SurveySubmitterCallback {
  /**
   * A survey was seen, changed page or was closed.
   */
  fun submitHistory(history: SurveyHistory)

  /**
   * The answers collected for the survey [surveyId].
   */
  fun submitAnswer(surveyId: Int, answer: SurveyAnswer)
}
