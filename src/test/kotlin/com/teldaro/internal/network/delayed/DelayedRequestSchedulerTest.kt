/*
 * Tests that requests queued through DelayedRequestScheduler as WorkManager work reach the back
 * office with the credentials and environment they were queued with, and that a worker fails its
 * work for expired or refused metadata. Before each test a new visitor signs in, a test
 * WorkManager with a synchronous executor is installed, and TeldaRoNetwork.initialize runs last,
 * after which delayedManager is read from it. One test runs enqueued work to the end and reads the
 * back office; the other builds a DelayedAttributeWorker directly and calls doWork.
 */
package com.teldaro.internal.network.delayed

import android.content.Context
import android.util.Log
import backoffice.BackOffice
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.teldaro.core.extensions.time.toMillis
import com.teldaro.core.utils.time.TimeProvider
import com.teldaro.internal.network.TeldaRoNetwork
import com.teldaro.internal.network.SurveySession
import com.teldaro.internal.network.TestBackOffice
import com.teldaro.internal.network.TestBackOffice.signIn
import com.teldaro.internal.network.requests.Attribute
import com.teldaro.internal.network.requests.DelayedEvents
import com.teldaro.internal.network.requests.DelayedSurveyHistory
import com.teldaro.internal.network.requests.Event
import com.teldaro.internal.network.requests.RecordError
import com.teldaro.internal.network.requests.SurveyAnswer
import com.teldaro.internal.network.requests.SurveyAnswerData
import com.teldaro.internal.network.requests.SurveyHistoryAction
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DelayedRequestSchedulerTest {
  private val context: Context = RuntimeEnvironment.getApplication()

  private lateinit var visitor: BackOffice.Visitor

  @Before
  fun signInAndInitialize() {
    visitor = signIn()
    // WorkManager's own initialiser comes from its AAR manifest, which is not merged here.
    WorkManagerTestInitHelper.initializeTestWorkManager(
      context, Configuration.Builder().setMinimumLoggingLevel(Log.DEBUG).setExecutor(SynchronousExecutor()).build())
    // Runs after sign-in and after the test WorkManager is installed, so both are in place when it
    // sets up the scheduler.
    TeldaRoNetwork.initialize(context)
  }

  /**
   * Polls up to 200 times, 25 ms apart (about five seconds); a null info counts as not yet
   * finished, and running out of tries fails the test.
   */
  private fun finished(id: UUID): WorkInfo {
    repeat(200) {
      val info = WorkManager.getInstance(context).getWorkInfoById(id).get()
      if (info != null && info.state.isFinished) return info
      Thread.sleep(25)
    }
    error("work $id did not finish")
  }

  @Test
  fun queuedRequestsAreSentByTheirWorkersWithTheCredentialsTheyWereQueuedWith() {
    val scheduler = TeldaRoNetwork.delayedManager!!
    val history = SurveySession.createHistory(7, null, "group-7", SurveyHistoryAction.seen)
    // Each scheduler call answers the id of the work it queued.
    val ids = listOf(
      scheduler.sendEvents(DelayedEvents(listOf(Event("a"), Event("b")))),
      scheduler.updateVisitorAttribute("plan", Attribute("gold")),
      scheduler.submitSurveyAnswer(SurveyAnswer(listOf(SurveyAnswerData("q-why", "fine", 1L, 2L)), "group-7")),
      scheduler.sendSurveyHistory(7, DelayedSurveyHistory(listOf(history))),
      scheduler.recordError(RecordError("crash"), "worker"))
    // Credentials are dropped and the environment changed after queueing, so success shows each
    // worker used what was captured at queue time.
    TeldaRoNetwork.clear()
    TeldaRoNetwork.environment = "other"
    assertEquals(List(5) { WorkInfo.State.SUCCEEDED }, ids.map { finished(it).state })
    assertEquals(listOf("a", "b"), visitor.events.map { (it as Map<*, *>)["name"] })
    assertEquals(mapOf("value" to "gold"), visitor.attributes["plan"])
    assertEquals("group-7", (visitor.answers.single() as Map<*, *>)["responseGroupUid"])
    assertEquals(7, visitor.history.single().first)
    assertEquals("worker" to mapOf("message" to "crash"), TestBackOffice.server.errors.last())
  }

  /**
   * Builds the worker with the attribute body, the metadata as JSON from the same Moshi instance
   * the scheduler uses, and "plan" as the attribute key.
   */
  private fun run(metadata: RequestMetadata): ListenableWorker.Result {
    val worker = TestListenableWorkerBuilder<DelayedAttributeWorker>(context)
      .setInputData(workDataOf(
        DelayedAttributeWorker.KEY to """{"value":"gold"}""",
        DelayedRequestScheduler.METADATA_KEY to TeldaRoNetwork.moshi.adapter(RequestMetadata::class.java).toJson(metadata),
        DelayedRequestScheduler.ARGUMENT_KEY to "plan"))
      .build()
    return runBlocking { worker.doWork() }
  }

  @Test
  fun anExpiredOrRefusedRequestFailsItsWork() {
    val now = TimeProvider.now()
    val authorization = TeldaRoNetwork.authorization!!
    assertEquals(ListenableWorker.Result.failure(),
      run(RequestMetadata(authorization, visitor.id, "demo", now - toMillis(1) - 1000)))
    assertEquals(emptyMap<String, Any>(), visitor.attributes)
    // A wrong token also fails the work.
    assertEquals(ListenableWorker.Result.failure(), run(RequestMetadata("Bearer wrong", visitor.id, "demo", now)))
    // Valid, current metadata succeeds and the attribute is stored under its key.
    assertEquals(ListenableWorker.Result.success(), run(RequestMetadata(authorization, visitor.id, "demo", now)))
    assertEquals(mapOf("plan" to mapOf("value" to "gold")), visitor.attributes)
  }
}
