/*
 * Data classes for the bodies the client sends: the visitor, one attribute value, events alone or
 * in batches, survey history records alone or in batches, recorded errors and the answers to a
 * survey. They hold values only and have no methods of their own. SurveyHistory stamps
 * clientTimeMillis from TimeProvider.now() when a record is built without one. That is the moment
 * the record is made, not the moment it is sent.
 */
package com.teldaro.internal.network.requests

import com.teldaro.core.utils.time.TimeProvider

/**
 * A visitor; [userId] is the app's own id for the user, if it has one.
 */
data class User(val userId: String? = null)

/**
 * The value of one visitor attribute.
 */
data class Attribute(val value: String)

/**
 * Something the visitor did; the backoffice may answer it with a survey.
 */
data class Event(val name: String)

/**
 * Events sent together in one batch.
 */
data class DelayedEvents(val events: List<Event>)

/**
 * History records of one survey sent together.
 */
data class DelayedSurveyHistory(val history: List<SurveyHistory>)

/**
 * An error recorded by the client.
 */
data class RecordError(val message: String)

/**
 * The answers of one survey, under the survey's response group.
 */
data class SurveyAnswer(
  val responses: List<SurveyAnswerData>,
  val responseGroupUid: String,
)

/**
 * One answer; [createdAt] is null for an empty answer to an open question.
 */
data class SurveyAnswerData(
  val questionUid: String,
  val response: Any?,
  val createdAt: Long?,
  val clientTimeMillis: Long,
)

/**
 * A survey was seen (on a page, or as an impression when [page] is null) or closed.
 */
data class SurveyHistory(
  val environment: String,
  val surveyId: Int,
  val page: Int?,
  val userId: String,
  val isImpression: Boolean,
  val action: SurveyHistoryAction,
  val responseGroupUid: String,
  val clientTimeMillis: Long = TimeProvider.now(),
)

/**
 * The two actions a SurveyHistory record can carry.
 */
enum class SurveyHistoryAction {
  /**
   * The constants are written in lower case, so name() and toString() give these exact lowercase
   * words.
   */
  seen, closed
}
