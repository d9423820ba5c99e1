/*
 * Each worker hands its KEY to AbstractWorker and implements send. send decodes the stored request
 * JSON, whose target type comes from the service parameter it fills. It then calls the matching
 * delayed service method with the authorization and visitor captured at queue time.
 */
package com.teldaro.internal.network.delayed

import android.content.Context
import androidx.work.WorkerParameters
import com.teldaro.internal.network.TeldaRoNetwork

// The workers of DelayedRequestScheduler, one a delayed call of the service.

internal class DelayedEventsWorker(appContext: Context, workerParams: WorkerParameters) :
  AbstractWorker(appContext, workerParams, KEY) {
  override suspend fun send(request: String, metadata: RequestMetadata, argument: String?) = call {
    TeldaRoNetwork.service.sendDelayedEvents(decode(request), metadata.authorization, metadata.visitor)
  }

  /**
   * The scheduler writes the request under this same constant, so both sides always use one
   * string.
   */
  companion object { const val KEY = "events" }
}

internal class DelayedAttributeWorker(appContext: Context, workerParams: WorkerParameters) :
  AbstractWorker(appContext, workerParams, KEY) {
  override suspend fun send(request: String, metadata: RequestMetadata, argument: String?) = call {
    // argument holds the attribute key from updateVisitorAttribute; a null there throws before any
    // request is made.
    TeldaRoNetwork.service.updateDelayedVisitorAttribute(argument!!, decode(request), metadata.authorization, metadata.visitor)
  }

  companion object { const val KEY = "attribute" }
}

internal class DelayedSurveyAnswerWorker(appContext: Context, workerParams: WorkerParameters) :
  AbstractWorker(appContext, workerParams, KEY) {
  override suspend fun send(request: String, metadata: RequestMetadata, argument: String?) = call {
    // Environment comes from the stored metadata, not from TeldaRoNetwork at send time.
    TeldaRoNetwork.service.submitDelayedSurveyAnswer(decode(request), metadata.authorization, metadata.visitor, metadata.environment)
  }

  companion object { const val KEY = "surveyAnswer" }
}

internal class DelayedSurveyHistoryWorker(appContext: Context, workerParams: WorkerParameters) :
  AbstractWorker(appContext, workerParams, KEY) {
  override suspend fun send(request: String, metadata: RequestMetadata, argument: String?) = call {
    TeldaRoNetwork.service.sendDelayedSurveyHistory(argument!!.toInt(), decode(request), metadata.authorization, metadata.visitor)
  }

  companion object { const val KEY = "surveyHistory" }
}

internal class DelayedErrorWorker(appContext: Context, workerParams: WorkerParameters) :
  AbstractWorker(appContext, workerParams, KEY) {
  override suspend fun send(request: String, metadata: RequestMetadata, argument: String?) = call {
    // The argument is the x-ul-error header value; this call sends no visitor.
    TeldaRoNetwork.service.recordDelayedError(decode(request), metadata.authorization, argument!!)
  }

  companion object { const val KEY = "error" }
}
