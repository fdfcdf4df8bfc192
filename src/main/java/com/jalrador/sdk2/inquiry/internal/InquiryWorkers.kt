/*
 * Wraps inquiry API calls in workflow workers whose flows emit typed results, and maps an API
 * answer onto the InquiryState the flow enters next. Most workers make one request through the
 * injected InquiryApi on the IO dispatcher and fold Ok into Success and Failed into an Error
 * holding its cause. PollingWorker repeats its GET until the inquiry names a step. Transition
 * answers and polling successes become states through toInquiryState. Each worker's Factory
 * supplies the API, and doesSameWorkAs decides whether the workflow runtime keeps a running worker
 * or starts a new one.
 */
package com.jalrador.sdk2.inquiry.internal

import com.jalrador.sdk2.inquiry.internal.network.CreateInquiryResult
import com.jalrador.sdk2.inquiry.internal.network.CreateInquirySessionResult
import com.jalrador.sdk2.inquiry.internal.network.ExchangeOneTimeCodeResult
import com.jalrador.sdk2.inquiry.internal.network.InquiryApi
import com.jalrador.sdk2.inquiry.internal.network.InquiryAttributes
import com.jalrador.sdk2.inquiry.internal.network.InquiryResponse
import com.jalrador.sdk2.inquiry.internal.network.InquirySessionDataWrapper
import com.jalrador.sdk2.inquiry.internal.network.TransitionBackResult
import com.jalrador.sdk2.inquiry.internal.network.UpdateInquiryResult
import com.jalrador.sdk2.inquiry.network.core.InternalErrorInfo
import com.jalrador.sdk2.inquiry.network.dto.NextStep
import com.jalrador.sdk2.inquiry.shared.inquiry_session.InquirySessionConfig
import com.jalrador.sdk2.inquiry.workflows.WorkflowWorker
import com.squareup.workflow1.Worker
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * The state the inquiry enters for the API's answer: its next step, or a spinner that keeps
 * polling while the API is still processing. With [possibleStateReuse], a UI step the API
 * names again keeps the state it has.
 */
internal fun InquiryResponse.toInquiryState(
  sessionToken: String,
  inquirySessionConfig: InquirySessionConfig,
  currentState: InquiryState? = null,
  possibleStateReuse: Boolean = false,
): InquiryState = when (val step = nextStep) {
  is NextStep.Complete -> InquiryState.Complete(inquiryId, sessionToken, status, fields, redirectUri)
  is NextStep.Ui ->
    if (possibleStateReuse && currentState is InquiryState.UiStepRunning && currentState.stepName == step.name) {
      // Only transitionStatus is cleared, so everything else the running step already holds
      // survives a poll that names the same step.
      currentState.copy(transitionStatus = null)
    } else {
      // A freshly built UI step uses the step name as its clientSideKey, enables back and cancel,
      // is never marked final, and starts with no styles or cancel dialog.
      InquiryState.UiStepRunning(
        inquiryId = inquiryId,
        sessionToken = sessionToken,
        stepName = step.name,
        clientSideKey = step.name,
        components = step.components,
        backStepEnabled = true,
        cancelButtonEnabled = true,
        finalStep = false,
        localizations = step.localizations,
        inquiryStatus = status,
        fields = fields,
        redirectUri = redirectUri,
        styles = null,
        cancelDialog = null,
        inquirySessionConfig = inquirySessionConfig,
      )
    }
  is NextStep.GovernmentId -> InquiryState.GovernmentIdStepRunning(
    inquiryId = inquiryId,
    sessionToken = sessionToken,
    fromStep = step.name,
    fromComponent = step.name,
    countryCode = null,
    enabledIdClasses = step.idClasses,
    backStepEnabled = true,
    cancelButtonEnabled = true,
    enabledCaptureOptionsNativeMobile = emptyList(),
    localizations = NextStep.GovernmentId.Localizations(emptyMap()),
    localizationOverrides = null,
    imageCaptureCount = 1,
    fieldKeyDocument = null,
    fieldKeyIdClass = null,
    manualCaptureButtonDelayMs = 0,
    shouldSkipReviewScreen = true,
    enabledCaptureFileTypes = emptyList(),
    videoCaptureMethods = emptyList(),
    webRtcJwt = null,
    audioEnabled = false,
    assetConfig = null,
    autoClassificationConfig = null,
    reviewCaptureButtonsAxis = null,
    pendingPageTextVerticalPosition = null,
    digitalIdConfig = null,
    staticCaptureTipsEnabled = false,
    styles = null,
    cancelDialog = null,
    inquirySessionConfig = inquirySessionConfig,
  )
  else -> InquiryState.ShowLoadingSpinner(
    inquiryId = inquiryId,
    sessionToken = sessionToken,
    styles = null,
    useBasicSpinner = true,
    inquirySessionConfig = inquirySessionConfig,
  )
}

/** One API call as a worker that emits its single result. */
internal abstract class ApiWorker<T>(private val key: Any) : WorkflowWorker<T> {
  /**
   * run() calls this once on the IO dispatcher, so it may block; an exception thrown here ends the
   * flow with that exception instead of emitting.
   */
  abstract fun call(): T

  override fun run(): Flow<T> = flow { emit(call()) }.flowOn(Dispatchers.IO)

  /**
   * Workers match only when they are the same concrete class with equal keys, compared with
   * equals. For example, a TransitionWorker for the same inquiry and equal TransitionData keeps
   * running instead of sending the request again.
   */
  override fun doesSameWorkAs(otherWorker: Worker<*>): Boolean =
    otherWorker.javaClass == javaClass && (otherWorker as ApiWorker<*>).key == key
}

/**
 * The whole InquiryAttributes value is the key, so changing any attribute starts a new create
 * request.
 */
internal class CreateInquiryWorker(
  private val api: InquiryApi,
  private val inquiryAttributes: InquiryAttributes,
) : ApiWorker<CreateInquiryResult>(inquiryAttributes) {
  /**
   * sessionToken here is the attributes' own token; when it is null the request goes out without
   * an Authorization header.
   */
  override fun call(): CreateInquiryResult = with(inquiryAttributes) {
    // inquiry_id must be a String in the answer or the cast throws. A missing session_token gives
    // a null fallback token and a wrapper holding null.
    when (val result = api.post(
      "/inquiries", sessionToken, mapOf(
        "inquiry_id" to inquiryId,
        "template_id" to inquiryTemplate,
        "template_version" to inquiryTemplateVersion,
        "environment" to environment,
        "environment_id" to environmentId,
        "account_id" to accountId,
        "reference_id" to referenceId,
        "fields" to accountAttributes,
        "theme_set_id" to themeSetId,
      )
    )) {
      is InquiryApi.Result.Ok -> CreateInquiryResult.Success(
        inquiryId = result.body["inquiry_id"] as String,
        fallbackSessionToken = result.body["session_token"] as? String,
        inquirySession = InquirySessionDataWrapper(result.body["session_token"] as? String),
      )
      is InquiryApi.Result.Failed -> CreateInquiryResult.Error(result.cause, null)
    }
  }

  class Factory @Inject constructor(private val api: InquiryApi) {
    fun create(inquiryAttributes: InquiryAttributes) = CreateInquiryWorker(api, inquiryAttributes)
  }
}

/**
 * The key is the inquiry id alone, so a different wrapper for the same id does not restart a
 * running worker. The wrapper's token, if any, authorizes the POST.
 */
internal class CreateInquirySessionWorker(
  private val api: InquiryApi,
  private val inquiryId: String,
  private val inquirySessionDataWrapper: InquirySessionDataWrapper?,
) : ApiWorker<CreateInquirySessionResult>(inquiryId) {
  /**
   * Moshi decodes JSON numbers as Double, so 1500 arrives as 1500.0 and toLong() gives 1500. A
   * missing or non-numeric interval falls back to InquirySessionConfig.Default, while a missing
   * session_token makes the cast throw.
   */
  override fun call(): CreateInquirySessionResult =
    when (val result = api.post("/inquiries/$inquiryId/sessions", inquirySessionDataWrapper?.sessionToken, emptyMap())) {
      is InquiryApi.Result.Ok -> CreateInquirySessionResult.Success(
        sessionToken = result.body["session_token"] as String,
        inquirySessionConfig = (result.body["polling_interval_ms"] as? Number)
          ?.let { InquirySessionConfig(it.toLong()) } ?: InquirySessionConfig.Default,
      )
      is InquiryApi.Result.Failed -> CreateInquirySessionResult.Error(result.cause)
    }

  class Factory @Inject constructor(private val api: InquiryApi) {
    fun create(inquiryId: String, inquirySessionDataWrapper: InquirySessionDataWrapper?) =
      CreateInquirySessionWorker(api, inquiryId, inquirySessionDataWrapper)
  }
}

/**
 * No session token is sent for the exchange; the code itself is the worker key.
 */
internal class ExchangeOneTimeCodeWorker(
  private val api: InquiryApi,
  private val oneTimeCode: String,
) : ApiWorker<ExchangeOneTimeCodeResult>(oneTimeCode) {
  override fun call(): ExchangeOneTimeCodeResult =
    when (val result = api.post("/one-time-link-codes/$oneTimeCode/exchange", null, emptyMap())) {
      is InquiryApi.Result.Ok -> ExchangeOneTimeCodeResult.Success(
        inquiryId = result.body["inquiry_id"] as String,
        sessionToken = result.body["session_token"] as? String,
      )
      is InquiryApi.Result.Failed -> ExchangeOneTimeCodeResult.Error(
        if ((result.cause as? InternalErrorInfo.NetworkErrorInfo)?.code == 404) {
          // Only an HTTP 404 is reported as an unknown code. Every other failure, including I/O
          // errors that carry code 0, keeps its original cause.
          InternalErrorInfo.InvalidOneTimeLinkCode("Unknown one-time link code")
        } else {
          result.cause
        }
      )
    }

  class Factory @Inject constructor(private val api: InquiryApi) {
    fun create(oneTimeCode: String) = ExchangeOneTimeCodeWorker(api, oneTimeCode)
  }
}

/** Asks the API for the inquiry until it names a next step, every pollingIntervalMs. */
internal class PollingWorker(
  private val api: InquiryApi,
  private val sessionToken: String,
  private val inquiryId: String,
  private val pollingMode: PollingMode,
  private val inquirySessionConfig: InquirySessionConfig,
  private val awaitCanReuseWorkflow: Boolean,
) : WorkflowWorker<PollingWorker.Response> {
  sealed class Response {
    data class Success(
      val inquiry: InquiryResponse,
      val sessionToken: String,
      val inquirySessionConfig: InquirySessionConfig,
    ) : Response() {
      fun getNextState(currentState: InquiryState?, possibleStateReuse: Boolean): InquiryState =
        inquiry.toInquiryState(sessionToken, inquirySessionConfig, currentState, possibleStateReuse)
    }

    data class Error(val cause: InternalErrorInfo) : Response()
  }

  /**
   * The loop exits only on the first failed GET, after emitting its error, or on the first answer
   * with a recognized next step. An Ok body whose next_step is missing or of an unknown type
   * counts as still processing.
   */
  override fun run(): Flow<Response> = flow {
    while (true) {
      when (val result = api.get("/inquiries/$inquiryId", sessionToken)) {
        is InquiryApi.Result.Failed -> {
          emit(Response.Error(result.cause))
          return@flow
        }
        is InquiryApi.Result.Ok -> {
          val inquiry = InquiryResponse.from(result.body)
          if (inquiry.nextStep != null) {
            emit(Response.Success(inquiry, sessionToken, inquirySessionConfig))
            return@flow
          }
        }
      }
      // With pollingIntervalMs 1000, three processing answers put the fourth GET about three
      // seconds after the first. delay is cancellable, so a worker the workflow drops stops here.
      delay(inquirySessionConfig.pollingIntervalMs)
    }
  }.flowOn(Dispatchers.IO)

  /**
   * The session token and config are left out of the match, so a new token or interval for the
   * same inquiry, mode and flag keeps the current loop running with its old values.
   */
  override fun doesSameWorkAs(otherWorker: Worker<*>): Boolean =
    otherWorker is PollingWorker && otherWorker.inquiryId == inquiryId && otherWorker.pollingMode == pollingMode &&
      otherWorker.awaitCanReuseWorkflow == awaitCanReuseWorkflow

  class Factory @Inject constructor(private val api: InquiryApi) {
    fun create(
      sessionToken: String,
      inquiryId: String,
      pollingMode: PollingMode,
      inquirySessionConfig: InquirySessionConfig,
      awaitCanReuseWorkflow: Boolean,
    ) = PollingWorker(api, sessionToken, inquiryId, pollingMode, inquirySessionConfig, awaitCanReuseWorkflow)
  }
}

/** Sends a step's answers; the API answers with the step that follows. */
internal class TransitionWorker(
  private val api: InquiryApi,
  private val sessionToken: String,
  private val inquiryId: String,
  private val inquirySessionConfig: InquirySessionConfig,
  private val transitionData: TransitionData,
) : ApiWorker<TransitionWorker.Response>(inquiryId to transitionData) {
  /**
   * Paired with inquiryId as the worker key and compared by value, so the same params for the same
   * step and component count as one transition.
   */
  data class TransitionData(
    val componentParams: Map<String, Any?>,
    val stepName: String,
    val fromComponent: String,
  ) : java.io.Serializable

  sealed class Response {
    data class Success(val nextState: InquiryState) : Response()
    data class Error(val cause: InternalErrorInfo) : Response()
  }

  /**
   * No current state is passed, so the answer always becomes a freshly built state; an answer that
   * is still processing becomes a polling spinner.
   */
  override fun call(): Response = when (val result = api.post(
    "/inquiries/$inquiryId/transition", sessionToken, mapOf(
      "from_step" to transitionData.stepName,
      "from_component" to transitionData.fromComponent,
      "component_params" to transitionData.componentParams,
    )
  )) {
    is InquiryApi.Result.Ok ->
      Response.Success(InquiryResponse.from(result.body).toInquiryState(sessionToken, inquirySessionConfig))
    is InquiryApi.Result.Failed -> Response.Error(result.cause)
  }

  class Factory @Inject constructor(private val api: InquiryApi) {
    fun create(
      sessionToken: String,
      inquiryId: String,
      inquirySessionConfig: InquirySessionConfig,
      transitionData: TransitionData,
    ) = TransitionWorker(api, sessionToken, inquiryId, inquirySessionConfig, transitionData)
  }
}

/**
 * Keyed by the inquiry and previousFrom, so repeated back requests from the same step share one
 * running worker.
 */
internal class TransitionBackWorker(
  private val api: InquiryApi,
  private val sessionToken: String,
  private val inquiryId: String,
  private val previousFrom: String,
  private val inquirySessionConfig: InquirySessionConfig,
) : ApiWorker<TransitionBackResult>(inquiryId to previousFrom) {
  override fun call(): TransitionBackResult =
    when (val result = api.post("/inquiries/$inquiryId/transition-back", sessionToken, mapOf("from_step" to previousFrom))) {
      is InquiryApi.Result.Ok ->
        TransitionBackResult.Success(InquiryResponse.from(result.body).toInquiryState(sessionToken, inquirySessionConfig))
      is InquiryApi.Result.Failed -> TransitionBackResult.Error(result.cause)
    }

  class Factory @Inject constructor(private val api: InquiryApi) {
    fun create(sessionToken: String, inquiryId: String, previousFrom: String, inquirySessionConfig: InquirySessionConfig) =
      TransitionBackWorker(api, sessionToken, inquiryId, previousFrom, inquirySessionConfig)
  }
}

/**
 * Keyed by inquiry id only, so an interval changed while this worker runs for the same inquiry
 * does not start another PATCH.
 */
internal class UpdateInquirySessionWorker(
  private val api: InquiryApi,
  private val sessionToken: String,
  private val inquiryId: String,
  private val inquirySessionConfig: InquirySessionConfig,
) : ApiWorker<UpdateInquiryResult>(inquiryId) {
  override fun call(): UpdateInquiryResult = when (val result = api.patch(
    "/inquiries/$inquiryId/session", sessionToken, mapOf("polling_interval_ms" to inquirySessionConfig.pollingIntervalMs)
  )) {
    is InquiryApi.Result.Ok -> UpdateInquiryResult.Success
    is InquiryApi.Result.Failed -> UpdateInquiryResult.Error(result.cause)
  }

  class Factory @Inject constructor(private val api: InquiryApi) {
    fun create(sessionToken: String, inquiryId: String, inquirySessionConfig: InquirySessionConfig) =
      UpdateInquirySessionWorker(api, sessionToken, inquiryId, inquirySessionConfig)
  }
}

/** Keeps a UI step's component configs while the host's activity is recreated. */
@javax.inject.Singleton
internal class UiStepSavedStateHelper @Inject constructor() {
  /**
   * Keys are lists of session token, inquiry id and step name, which compare by content. A later
   * save for the same step replaces the earlier entry, and entries stay for the singleton's
   * lifetime.
   */
  private val saved = mutableMapOf<List<String>, List<NextStep.Ui.Component>>()

  /**
   * Synchronized because the plain map is written by saves and read by RestoreUiStepStateWorker on
   * the IO dispatcher.
   */
  @Synchronized
  fun saveComponentConfigs(sessionToken: String, inquiryId: String, stepName: String, components: List<NextStep.Ui.Component>) {
    saved[listOf(sessionToken, inquiryId, stepName)] = components
  }

  @Synchronized
  fun getComponentConfigs(sessionToken: String, inquiryId: String, stepName: String): List<NextStep.Ui.Component>? =
    saved[listOf(sessionToken, inquiryId, stepName)]
}

/** Reloads a restored UI step's components: those saved on this device, else the API's. */
internal class RestoreUiStepStateWorker(
  private val api: InquiryApi,
  private val helper: UiStepSavedStateHelper,
  private val sessionToken: String,
  private val inquiryId: String,
  private val stepName: String,
) : ApiWorker<RestoreUiStepStateWorker.Output>(listOf(inquiryId, stepName)) {
  sealed class Output {
    data object Failure : Output()
    data class Success(val components: List<NextStep.Ui.Component>) : Output()
  }

  /**
   * A saved list wins without any request. Otherwise any failed GET, any non-UI next step or a UI
   * step with another name yields Failure, so components are only ever taken from the step being
   * restored.
   */
  override fun call(): Output {
    helper.getComponentConfigs(sessionToken, inquiryId, stepName)?.let { return Output.Success(it) }
    val result = api.get("/inquiries/$inquiryId", sessionToken) as? InquiryApi.Result.Ok ?: return Output.Failure
    val step = InquiryResponse.from(result.body).nextStep as? NextStep.Ui
    return if (step?.name == stepName) Output.Success(step.components) else Output.Failure
  }

  class Factory @Inject constructor(private val api: InquiryApi, private val helper: UiStepSavedStateHelper) {
    fun create(sessionToken: String, inquiryId: String, stepName: String) =
      RestoreUiStepStateWorker(api, helper, sessionToken, inquiryId, stepName)
  }
}
