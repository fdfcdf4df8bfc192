/*
 * Defines the inquiry's states. Setup states create or resume an inquiry, exchange a one-time
 * code, open a session or load flags. Step states each carry what one step needs to run. There is
 * also a spinner state and a final Complete state. Step states and the spinner pair their data
 * with a TransitionStatus that says which network transition, if any, they are waiting on.
 * updateTransitionStatus swaps that status while carrying didGoBack over to the copy. Every state
 * and status is Serializable, so any field added to them must be serializable too.
 */
package com.jalrador.sdk2.inquiry.internal

import com.jalrador.sdk2.inquiry.internal.network.InquirySessionDataWrapper
import com.jalrador.sdk2.inquiry.network.core.InternalErrorInfo
import com.jalrador.sdk2.inquiry.network.dto.NextStep
import com.jalrador.sdk2.inquiry.network.dto.ui.styling.StepStyle
import com.jalrador.sdk2.inquiry.selfie.DesignVersion
import com.jalrador.sdk2.inquiry.shared.inquiry_session.InquirySessionConfig
import java.io.Serializable

/** How the inquiry polls: in the background while the step stays usable, or blocking it. */
internal enum class PollingMode { Background, Blocking }

/** The network transition a state is waiting for, if any. */
internal sealed class TransitionStatus : Serializable {
  /**
   * Waiting to learn the next state. By default it polls in Blocking mode.
   */
  data class CheckingForNextState(
    val pollingMode: PollingMode = PollingMode.Blocking,
    val canReuseWorkflow: Boolean = false,
  ) : TransitionStatus()

  /**
   * Moving to another state, carrying the data handed to the transition worker.
   */
  data class Transitioning(val transitionData: TransitionWorker.TransitionData) : TransitionStatus()

  /**
   * Going back a step. It needs no data.
   */
  data object TransitioningBack : TransitionStatus()

  /**
   * Updating the inquiry session, with the state to enter next when it is already known.
   */
  data class UpdateInquirySession(
    val nextStep: InquiryState?,
    val canReuseWorkflow: Boolean,
  ) : TransitionStatus()
}

/** A state in which one of the inquiry's steps runs. */
internal interface StepState {
  /**
   * The five step-running states implement this and give a non-null ID and token.
   * ShowLoadingSpinner has both but does not implement it.
   */
  val inquiryId: String
  val sessionToken: String
  val styles: StepStyle?
  val inquirySessionConfig: InquirySessionConfig
}

/**
 * The inquiry state machine's states. They are kept in a SavedStateHandle, so every value in them
 * is Serializable.
 */
internal sealed class InquiryState : Serializable {
  /**
   * Null in setup states that have no inquiry yet, such as one made from a template or from a
   * one-time code.
   */
  abstract val inquiryId: String?
  abstract val sessionToken: String?
  abstract val transitionStatus: TransitionStatus?
  open val styles: StepStyle? get() = null
  /**
   * States without a step keep these defaults. Step states override them with their own values.
   */
  open val cancelDialog: NextStep.CancelDialog? get() = null
  open val fromStep: String? get() = null
  /**
   * States that do not carry a session config report the default one.
   */
  open val inquirySessionConfig: InquirySessionConfig get() = InquirySessionConfig.Default

  /** Set on a state entered by going back a step. */
  var didGoBack: Boolean = false

  /** This state with [transitionStatus] replaced; states without a step keep theirs. */
  fun updateTransitionStatus(transitionStatus: TransitionStatus?): InquiryState = when (this) {
    is GovernmentIdStepRunning -> copy(transitionStatus = transitionStatus)
    is SelfieStepRunning -> copy(transitionStatus = transitionStatus)
    is UiStepRunning -> copy(transitionStatus = transitionStatus)
    is DocumentStepRunning -> copy(transitionStatus = transitionStatus)
    is IntegrationStepRunning -> copy(transitionStatus = transitionStatus)
    is ShowLoadingSpinner -> copy(transitionStatus = transitionStatus)
    else -> this
  }.also { it.didGoBack = didGoBack }

  /**
   * Creates an inquiry from a template. The ID and token default to null until the inquiry exists.
   */
  data class CreateInquiryFromTemplate(
    val templateId: String?,
    val templateVersion: String?,
    val accountId: String?,
    val environmentId: String?,
    val referenceId: String?,
    val fields: Map<String, Serializable?>?,
    val themeSetId: String?,
    val staticInquiryTemplate: String?,
    val redirectUri: String?,
    override val inquiryId: String? = null,
    override val sessionToken: String? = null,
    override val styles: StepStyle? = null,
  ) : InquiryState() {
    /**
     * Setup states always report a null status, and updateTransitionStatus returns them unchanged.
     */
    override val transitionStatus: TransitionStatus? get() = null
  }

  /**
   * Resumes an inquiry from a known ID and token. The base fields read them from the fallback
   * fields.
   */
  data class ResumeFallbackInquiry(
    val fallbackInquiryId: String,
    val fallbackSessionToken: String,
    override val styles: StepStyle? = null,
  ) : InquiryState() {
    override val inquiryId: String get() = fallbackInquiryId
    override val sessionToken: String get() = fallbackSessionToken
    override val transitionStatus: TransitionStatus? get() = null
  }

  /**
   * Opens a session for an existing inquiry. The token may still be null here.
   */
  data class CreateInquirySession(
    override val inquiryId: String,
    val inquirySessionDataWrapper: InquirySessionDataWrapper? = null,
    override val sessionToken: String? = null,
    override val styles: StepStyle? = null,
  ) : InquiryState() {
    override val transitionStatus: TransitionStatus? get() = null
  }

  /**
   * The one-time link code is its only input, so the ID and token are both null.
   */
  data class ExchangeOneTimeCode(
    val oneTimeLinkCode: String,
    override val styles: StepStyle? = null,
  ) : InquiryState() {
    override val inquiryId: String? get() = null
    override val sessionToken: String? get() = null
    override val transitionStatus: TransitionStatus? get() = null
  }

  /**
   * Flags are loaded once a session exists, so the ID, token and session config are all known.
   */
  data class LoadFeatureFlagSession(
    override val inquiryId: String,
    override val sessionToken: String,
    override val inquirySessionConfig: InquirySessionConfig,
    override val styles: StepStyle? = null,
  ) : InquiryState() {
    override val transitionStatus: TransitionStatus? get() = null
  }

  /**
   * The only non-step state with a settable status. It starts by checking for the next state in
   * blocking mode.
   */
  data class ShowLoadingSpinner(
    override val inquiryId: String,
    override val sessionToken: String,
    override val styles: StepStyle?,
    val useBasicSpinner: Boolean,
    override val inquirySessionConfig: InquirySessionConfig,
    override val transitionStatus: TransitionStatus? = TransitionStatus.CheckingForNextState(),
  ) : InquiryState()

  /**
   * Holds the step's data as the API sends it. The ID classes are API IdClass values, which
   * toIdConfig turns into capture configs, dropping any with a blank name. The video options are
   * kept as separate fields rather than as a VideoCaptureConfig.
   */
  data class GovernmentIdStepRunning(
    override val inquiryId: String,
    override val sessionToken: String,
    override val fromStep: String,
    val fromComponent: String,
    val countryCode: String?,
    val enabledIdClasses: List<NextStep.GovernmentId.IdClass>,
    val backStepEnabled: Boolean,
    val cancelButtonEnabled: Boolean,
    val enabledCaptureOptionsNativeMobile: List<String>,
    val localizations: NextStep.GovernmentId.Localizations,
    val localizationOverrides: List<String>?,
    val imageCaptureCount: Int,
    val fieldKeyDocument: String?,
    val fieldKeyIdClass: String?,
    val manualCaptureButtonDelayMs: Long,
    val shouldSkipReviewScreen: Boolean,
    val enabledCaptureFileTypes: List<String>,
    val videoCaptureMethods: List<String>,
    val webRtcJwt: String?,
    val audioEnabled: Boolean,
    val assetConfig: NextStep.GovernmentId.AssetConfig?,
    val autoClassificationConfig: String?,
    val reviewCaptureButtonsAxis: String?,
    val pendingPageTextVerticalPosition: String?,
    val digitalIdConfig: String?,
    val staticCaptureTipsEnabled: Boolean,
    override val styles: StepStyle?,
    override val cancelDialog: NextStep.CancelDialog?,
    override val inquirySessionConfig: InquirySessionConfig,
    override val transitionStatus: TransitionStatus? = null,
  ) : InquiryState(), StepState

  /**
   * orderedPoses may be null. designVersion is the selfie package's DesignVersion, not the
   * government-ID one.
   */
  data class SelfieStepRunning(
    override val inquiryId: String,
    override val sessionToken: String,
    override val fromStep: String,
    val fromComponent: String,
    val backStepEnabled: Boolean,
    val cancelButtonEnabled: Boolean,
    val fieldKeySelfie: String?,
    val requireStrictSelfieCapture: Boolean,
    val skipPromptPage: Boolean,
    val localizations: NextStep.Selfie.Localizations,
    val selfieType: NextStep.Selfie.CaptureMethod,
    val orderedPoses: List<NextStep.Selfie.Pose>?,
    val enabledCaptureFileTypes: List<String>,
    val videoCaptureMethods: List<String>,
    val webRtcJwt: String?,
    val audioEnabled: Boolean,
    val assetConfig: NextStep.Selfie.AssetConfig?,
    val pendingPageTextVerticalPosition: String?,
    val poseConfigs: List<String>?,
    val designVersion: DesignVersion,
    val fileUploadUrl: String?,
    override val styles: StepStyle?,
    override val cancelDialog: NextStep.CancelDialog?,
    override val inquirySessionConfig: InquirySessionConfig,
    override val transitionStatus: TransitionStatus? = null,
  ) : InquiryState(), StepState

  /**
   * Its fromStep is the step name. The server and transition errors default to null, so a new step
   * starts without errors.
   */
  data class UiStepRunning(
    override val inquiryId: String,
    override val sessionToken: String,
    val stepName: String,
    val clientSideKey: String,
    val components: List<NextStep.Ui.Component>,
    val backStepEnabled: Boolean,
    val cancelButtonEnabled: Boolean,
    val finalStep: Boolean,
    val localizations: NextStep.Ui.Localizations?,
    val inquiryStatus: String?,
    val fields: Map<String, Serializable?>?,
    val redirectUri: String?,
    override val styles: StepStyle?,
    override val cancelDialog: NextStep.CancelDialog?,
    override val inquirySessionConfig: InquirySessionConfig,
    override val transitionStatus: TransitionStatus? = null,
    val serverComponentErrors: List<String>? = null,
    val transitionError: InternalErrorInfo? = null,
    val isRestoringState: Boolean = false,
  ) : InquiryState(), StepState {
    override val fromStep: String get() = stepName
  }

  /**
   * The step data stays whole in documentStep, and pages holds the document pages as strings.
   */
  data class DocumentStepRunning(
    override val inquiryId: String,
    override val sessionToken: String,
    override val fromStep: String,
    val fromComponent: String,
    val documentStep: NextStep.Document,
    val pages: List<String>,
    val assetConfig: NextStep.Document.AssetConfig?,
    override val styles: StepStyle?,
    override val cancelDialog: NextStep.CancelDialog?,
    override val inquirySessionConfig: InquirySessionConfig,
    override val transitionStatus: TransitionStatus? = null,
  ) : InquiryState(), StepState

  /**
   * Its fromStep is the step name. transitionError carries the error of a failed transition back
   * into the step.
   */
  data class IntegrationStepRunning(
    override val inquiryId: String,
    override val sessionToken: String,
    val stepName: String,
    val type: String,
    val flowUrl: String?,
    val redirectPath: String?,
    val integrationStepBrowserType: String?,
    val integrationPage: String?,
    val backStepEnabled: Boolean,
    val cancelButtonEnabled: Boolean,
    override val styles: StepStyle?,
    override val cancelDialog: NextStep.CancelDialog?,
    override val inquirySessionConfig: InquirySessionConfig,
    override val transitionStatus: TransitionStatus? = null,
    val transitionError: InternalErrorInfo? = null,
  ) : InquiryState(), StepState {
    override val fromStep: String get() = stepName
  }

  /**
   * The final state. It keeps the inquiry's status, fields and redirect but no step data, and
   * updateTransitionStatus returns it unchanged.
   */
  data class Complete(
    override val inquiryId: String,
    override val sessionToken: String,
    val inquiryStatus: String?,
    val fields: Map<String, Serializable?>?,
    val redirectUri: String?,
  ) : InquiryState() {
    override val transitionStatus: TransitionStatus? get() = null
  }
}
