/*
 * Drives inquiry state managers from a shared factory against a local fake API server. The server
 * knows one template, "tmpl_kyc", with a single "name" step that needs a first_name field. Each
 * test creates a manager from props and a fresh SavedStateHandle, waits on its rendering flow for
 * a UI step, answers through the step's handler and then waits on its output flow. The last test
 * works a WorkflowContextAdapter directly. It checks that a worker started under one state is
 * cancelled once the state changes to a different kind.
 */
package com.jalrador.sdk2.inquiry.internal

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.SavedStateHandle
import com.jalrador.inquiryapi.InquiryApiServer
import com.jalrador.sdk2.inquiry.governmentid.GovernmentIdWorkflow
import com.jalrador.sdk2.inquiry.internal.network.InquiryApi
import com.jalrador.sdk2.inquiry.internal.state.InquiryStateManager
import com.jalrador.sdk2.inquiry.internal.state.InquiryStateManagerFactory
import com.jalrador.sdk2.inquiry.internal.state.IntermediateStepModel
import com.jalrador.sdk2.inquiry.internal.state.UiStepModel
import com.jalrador.sdk2.inquiry.internal.state.WorkflowContextAdapter
import com.jalrador.sdk2.inquiry.permissions.DeviceFeatureRequestWorkflow
import com.jalrador.sdk2.inquiry.permissions.PermissionRequestWorker
import com.jalrador.sdk2.inquiry.permissions.PermissionRequestWorkflow
import com.jalrador.sdk2.inquiry.tracking.TrackingEventsCache
import com.jalrador.sdk2.inquiry.tracking.TrackingEventsLoggerImpl
import com.jalrador.sdk2.inquiry.ui.UiWorkflow
import com.jalrador.sdk2.inquiry.workflows.WorkflowWorker
import com.squareup.moshi.Moshi
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class InquiryStateManagerTest {
  /**
   * The fake server is keyed by template id, and only "tmpl_kyc" is defined. Any other id, such as
   * "tmpl_gone" below, is expected to end in a NetworkError.
   */
  private val server = InquiryApiServer(mapOf("tmpl_kyc" to listOf(InquiryApiServer.Step("name", listOf("first_name")))))
  private val moshi = Moshi.Builder().build()
  private val app = RuntimeEnvironment.getApplication()
  /**
   * The API points at the fake server's base URL, so every call the manager makes is recorded in
   * server.requests.
   */
  private val api = InquiryApi(server.baseUrl, OkHttpClient(), moshi)
  private val logger = TrackingEventsLoggerImpl(app, TrackingEventsCache(), moshi, "inq")
  /**
   * The permission launcher is registered on a throwaway activity's result registry with a no-op
   * callback. It is needed only to build the permission worker factory below.
   */
  private val permissionLauncher = Robolectric.buildActivity(ComponentActivity::class.java).get()
    .activityResultRegistry.register("permission", ActivityResultContracts.RequestPermission()) {}
  /**
   * JUnit builds a new instance for every test, so each test gets its own server, API, logger and
   * factory.
   */
  private val factory = InquiryStateManagerFactory(
    api,
    logger,
    GovernmentIdWorkflow(
      PermissionRequestWorkflow(app, PermissionRequestWorker.Factory(app, permissionLauncher, logger), DeviceFeatureRequestWorkflow(app), logger),
      api,
    ),
  )

  /**
   * Shuts down the fake server that this test instance started.
   */
  @After
  fun stop() = server.close()

  /**
   * Runs a suspend block on the test thread. If an expected emission never arrives, it fails with
   * a timeout after 10 seconds instead of hanging.
   */
  private fun <T> await(block: suspend () -> T): T = runBlocking { withTimeout(10_000) { block() } }

  /**
   * Skips the loading renderings that come first and returns the first rendering that is a
   * UiStepModel.
   */
  private fun InquiryStateManager.step(): UiStepModel = await { rendering.first { it is UiStepModel } as UiStepModel }

  @Test
  fun templateGoesThroughSessionAndLoadingToTheStepAndCompletes() {
    val manager = factory.create(InquiryWorkflow.Props.TemplateProps("tmpl_kyc"), SavedStateHandle())
    val step = manager.step()
    assertEquals("name", step.name)
    val id = step.props.inquiryId
    // All four calls happen before the step is shown, in this order: create the inquiry, open a
    // session, read feature flags, fetch the inquiry. The inquiry id in the paths comes from the
    // step's props.
    assertEquals(
      listOf("POST /inquiries", "POST /inquiries/$id/sessions", "GET /feature-flags", "GET /inquiries/$id"),
      server.requests
    )
    // Submitting a non-empty first_name satisfies the step's only required field, so the server
    // can mark the inquiry completed.
    step.handler(UiWorkflow.Output.FinishedWithoutTransition(mapOf("first_name" to "Ada"), "name", "submit"))
    // The output stays null until the workflow finishes, so filterNotNull waits for the first real
    // output.
    val output = await { manager.output.filterNotNull().first() }
    assertEquals(InquiryWorkflow.Output.Complete::class, output::class)
    output as InquiryWorkflow.Output.Complete
    assertEquals(id, output.inquiryId)
    assertEquals("completed", output.status)
  }

  @Test
  fun invalidFieldErrorShowsTheServersFieldErrorsOnTheStep() {
    val manager = factory.create(InquiryWorkflow.Props.TemplateProps("tmpl_kyc"), SavedStateHandle())
    // An empty first_name makes the server answer with a field error instead of advancing.
    manager.step().handler(UiWorkflow.Output.FinishedWithoutTransition(mapOf("first_name" to ""), "name", "submit"))
    // The first step rendering has null serverComponentErrors, so this waits for a later rendering
    // that carries them.
    val shown = await { manager.rendering.first { (it as? UiStepModel)?.props?.serverComponentErrors != null } as UiStepModel }
    assertEquals(listOf("first_name is required"), shown.props.serverComponentErrors)
    // A field error keeps the inquiry on its step; no output is produced.
    assertEquals(null, manager.output.value)
  }

  @Test
  fun fallbackInquiryIdAsksToReinitializeInFallbackMode() {
    // For this inquiry id, the manager answers with ReinitializeWithFallbackMode, passing the same
    // id and token back.
    val manager = factory.create(InquiryWorkflow.Props.InquiryProps("inq_fallback_7", "tok_7"), SavedStateHandle())
    assertEquals(
      InquiryWorkflow.Output.ReinitializeWithFallbackMode("inq_fallback_7", "tok_7"),
      await { manager.output.filterNotNull().first() }
    )
  }

  @Test
  fun unknownTemplateEndsWithAnErrorOutput() {
    // The server does not know this template id. The failure surfaces as an Error output with the
    // NetworkError code rather than as a thrown exception.
    val manager = factory.create(InquiryWorkflow.Props.TemplateProps("tmpl_gone"), SavedStateHandle())
    val output = await { manager.output.filterNotNull().first() } as InquiryWorkflow.Output.Error
    assertEquals(ErrorCode.NetworkError, output.errorCode)
  }

  @Test
  fun stateChangeCancelsThePreviousStatesWorker() {
    // The latches let the test thread see the worker's flow start, and see its finally block run
    // once its coroutine is cancelled.
    val cancelled = CountDownLatch(1)
    val started = CountDownLatch(1)
    val worker = object : WorkflowWorker<Unit> {
      override fun run(): Flow<Unit> = flow {
        try {
          started.countDown()
          // awaitCancellation never returns normally, so the finally block runs only when the
          // collecting coroutine is cancelled.
          awaitCancellation()
        } finally {
          cancelled.countDown()
        }
      }
    }
    val context = WorkflowContextAdapter()
    val loading = InquiryState.CreateInquirySession("inq_1")
    // The state is set before runningWorker, so the worker belongs to this CreateInquirySession
    // state.
    context.onStateChange(loading)
    context.runningWorker(worker) {}
    assertTrue(started.await(5, TimeUnit.SECONDS))
    // Only the sessionToken changes here and the state kind stays the same. The cancel latch is
    // still at 1 right after this call.
    context.onStateChange(loading.copy(sessionToken = "t"))
    assertEquals(1L, cancelled.count)
    // A different state kind cancels the worker. The test waits up to 5 seconds because the
    // cancellation may complete on another thread.
    context.onStateChange(InquiryState.ExchangeOneTimeCode("otc"))
    assertTrue(cancelled.await(5, TimeUnit.SECONDS))
  }
}
