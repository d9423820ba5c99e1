/*
 * Each public method chooses a worker class, that worker's KEY and an optional extra string.
 * enqueue turns the request and a RequestMetadata snapshot into JSON with TeldaRoNetwork.moshi. It
 * stores both, with the extra string, as the work's input data.
 */
package com.teldaro.internal.network.delayed

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.teldaro.core.utils.time.TimeProvider
import com.teldaro.internal.network.TeldaRoNetwork
import com.teldaro.internal.network.requests.Attribute
import com.teldaro.internal.network.requests.DelayedEvents
import com.teldaro.internal.network.requests.DelayedSurveyHistory
import com.teldaro.internal.network.requests.RecordError
import com.teldaro.internal.network.requests.SurveyAnswer
import java.util.UUID

/**
 * Queues requests through WorkManager. Each keeps the credentials, visitor and environment that
 * [TeldaRoNetwork] holds when it is queued; its worker sends it later, or drops it once it is
 * older than its max age. Returns the id of the work.
 */
class DelayedRequestScheduler(context: Context, private val workManager: WorkManager) {

  fun sendEvents(events: DelayedEvents) =
    enqueue(DelayedEventsWorker::class.java, DelayedEventsWorker.KEY, events)

  fun updateVisitorAttribute(key: String, attribute: Attribute) =
    enqueue(DelayedAttributeWorker::class.java, DelayedAttributeWorker.KEY, attribute, key)

  fun submitSurveyAnswer(surveyAnswer: SurveyAnswer) =
    enqueue(DelayedSurveyAnswerWorker::class.java, DelayedSurveyAnswerWorker.KEY, surveyAnswer)

  /**
   * The survey id travels as text and the worker parses it back with toInt: 42 becomes "42", then
   * 42 again.
   */
  fun sendSurveyHistory(survey: Int, history: DelayedSurveyHistory) =
    enqueue(DelayedSurveyHistoryWorker::class.java, DelayedSurveyHistoryWorker.KEY, history, survey.toString())

  fun recordError(error: RecordError, errorHeader: String) =
    enqueue(DelayedErrorWorker::class.java, DelayedErrorWorker.KEY, error, errorHeader)

  /**
   * [argument] is the request's other path or header value, if it has one.
   */
  private fun enqueue(worker: Class<out AbstractWorker>, key: String, request: Any, argument: String? = null): UUID {
    // A null authorization or environment is stored as an empty string, so a request queued before
    // these are set is later sent with empty values.
    val metadata = RequestMetadata(
      authorization = TeldaRoNetwork.authorization ?: "",
      visitor = TeldaRoNetwork.userId,
      environment = TeldaRoNetwork.environment ?: "",
      timestamp = TimeProvider.now()
    )
    // The adapter comes from the request's runtime class. WorkManager caps input Data at 10 KB, so
    // an oversized request fails when the input data is built.
    val work = OneTimeWorkRequest.Builder(worker)
      .setInputData(workDataOf(
        key to TeldaRoNetwork.moshi.adapter(request.javaClass).toJson(request),
        METADATA_KEY to TeldaRoNetwork.moshi.adapter(RequestMetadata::class.java).toJson(metadata),
        ARGUMENT_KEY to argument
      ))
      .build()
    workManager.enqueue(work)
    // The returned UUID identifies the work for WorkManager queries or cancellation.
    return work.id
  }

  internal companion object {
    const val METADATA_KEY = "metadata"
    const val ARGUMENT_KEY = "argument"
  }
}
