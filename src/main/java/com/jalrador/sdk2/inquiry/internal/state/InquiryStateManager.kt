/*
 * Drives an inquiry as a state machine: the current InquiryState lives in a SavedStateHandle,
 * every change is written there by updateState, and handleState turns a state into an
 * IntermediateStepModel published on rendering. Handling a state also starts the network worker it
 * needs, such as create inquiry, create session, exchange a one-time code, load feature flags,
 * transition, poll, go back or restore a UI step. Each worker's result becomes the next state.
 * Child step workflows report Back, Finished, Canceled or Error through handlers that likewise
 * write a new state or end the flow. Terminal results go to output, which accepts only its first
 * value.
 */
package com.jalrador.sdk2.inquiry.internal.state

import androidx.lifecycle.SavedStateHandle
import com.jalrador.sdk2.camera.video.VideoCaptureMethod
import com.jalrador.sdk2.inquiry.document.DocumentWorkflow
import com.jalrador.sdk2.inquiry.featureflag.FeatureFlagManager
import com.jalrador.sdk2.inquiry.featureflag.K0000DesignFlag
import com.jalrador.sdk2.inquiry.featureflag.SelfieRedesignMobileSdkFeatureFlag
import com.jalrador.sdk2.inquiry.featureflag.TrackingEventsMobileSdkFeatureFlag
import com.jalrador.sdk2.inquiry.featureflag.network.FeatureFlagWorker
import com.jalrador.sdk2.inquiry.governmentid.DesignVersion
import com.jalrador.sdk2.inquiry.governmentid.GovernmentIdWorkflow
import com.jalrador.sdk2.inquiry.governmentid.toIdConfig
import com.jalrador.sdk2.inquiry.governmentid.video_capture.VideoCaptureConfig
import com.jalrador.sdk2.inquiry.inline_inquiry.InquiryEvent
import com.jalrador.sdk2.inquiry.integration.IntegrationWorkflow
import com.jalrador.sdk2.inquiry.internal.CreateInquirySessionWorker
import com.jalrador.sdk2.inquiry.internal.CreateInquiryWorker
import com.jalrador.sdk2.inquiry.internal.ExchangeOneTimeCodeWorker
import com.jalrador.sdk2.inquiry.internal.InquiryArguments
import com.jalrador.sdk2.inquiry.internal.InquiryState
import com.jalrador.sdk2.inquiry.internal.InquiryWorkflow
import com.jalrador.sdk2.inquiry.internal.InquiryWorkflow.Screen.InquiryLoadingScreen
import com.jalrador.sdk2.inquiry.internal.PollingMode
import com.jalrador.sdk2.inquiry.internal.PollingWorker
import com.jalrador.sdk2.inquiry.internal.RestoreUiStepStateWorker
import com.jalrador.sdk2.inquiry.internal.StepState
import com.jalrador.sdk2.inquiry.internal.TransitionBackWorker
import com.jalrador.sdk2.inquiry.internal.TransitionStatus
import com.jalrador.sdk2.inquiry.internal.TransitionWorker
import com.jalrador.sdk2.inquiry.internal.UiStepSavedStateHelper
import com.jalrador.sdk2.inquiry.internal.UpdateInquirySessionWorker
import com.jalrador.sdk2.inquiry.internal.network.CreateInquiryResult
import com.jalrador.sdk2.inquiry.internal.network.CreateInquirySessionResult
import com.jalrador.sdk2.inquiry.internal.network.ExchangeOneTimeCodeResult
import com.jalrador.sdk2.inquiry.internal.network.InquiryAttributes
import com.jalrador.sdk2.inquiry.internal.network.TransitionBackResult
import com.jalrador.sdk2.inquiry.internal.network.UpdateInquiryResult
import com.jalrador.sdk2.inquiry.internal.network.to
import com.jalrador.sdk2.inquiry.internal.toErrorCode
import com.jalrador.sdk2.inquiry.internal.toExternalDebugMessage
import com.jalrador.sdk2.inquiry.network.core.ErrorResponse
import com.jalrador.sdk2.inquiry.network.core.InternalErrorInfo
import com.jalrador.sdk2.inquiry.network.dto.DEFAULT_PROCESSING_TEXT_POSITION
import com.jalrador.sdk2.inquiry.network.dto.NextStep
import com.jalrador.sdk2.inquiry.network.dto.ui.styling.StepStyle
import com.jalrador.sdk2.inquiry.selfie.Selfie
import com.jalrador.sdk2.inquiry.selfie.SelfieWorkflow
import com.jalrador.sdk2.inquiry.selfie.to
import com.jalrador.sdk2.inquiry.shared.external_inquiry_controller.ControllerRequest
import com.jalrador.sdk2.inquiry.shared.external_inquiry_controller.ExternalEventLogger
import com.jalrador.sdk2.inquiry.shared.external_inquiry_controller.ExternalInquiryController
import com.jalrador.sdk2.inquiry.shared.inquiry_session.InquirySessionConfig
import com.jalrador.sdk2.inquiry.shared.isFallbackInquiryId
import com.jalrador.sdk2.inquiry.shared.navigation.NavigationStateManager
import com.jalrador.sdk2.inquiry.tracking.TrackingEventsLogger
import com.jalrador.sdk2.inquiry.ui.UiWorkflow
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Acts as an indirection layer to handle processing an `InquiryState` to produce a new
 * `InquiryState` and `IntermediateStepModel`.
 */
internal class InquiryStateManager @AssistedInject constructor(
    @Assisted private val props: InquiryWorkflow.Props,
    @Assisted private val savedStateHandle: SavedStateHandle,
    private val createInquiryWorker: CreateInquiryWorker.Factory,
    private val inquirySessionWorker: CreateInquirySessionWorker.Factory,
    private val pollingWorker: PollingWorker.Factory,
    private val transitionBackWorker: TransitionBackWorker.Factory,
    private val transitionWorkerFactory: TransitionWorker.Factory,
    private val updateInquirySessionWorkerFactory: UpdateInquirySessionWorker.Factory,
    private val exchangeOneTimeCodeWorkerFactory: ExchangeOneTimeCodeWorker.Factory,
    private val governmentIdWorkflow: GovernmentIdWorkflow,
    private val selfieWorkflow: SelfieWorkflow,
    private val uiWorkflow: UiWorkflow,
    private val documentWorkflow: DocumentWorkflow,
    private val integrationWorkflow: IntegrationWorkflow,
    private val externalInquiryController: ExternalInquiryController,
    private val navigationStateManager: NavigationStateManager,
    private val externalEventLogger: ExternalEventLogger,
    private val uiStepSavedStateHelper: UiStepSavedStateHelper,
    private val restoreUiStepStateWorkerFactory: RestoreUiStepStateWorker.Factory,
    private val featureFlagWorkerFactory: FeatureFlagWorker.Factory,
    private val featureFlagManager: FeatureFlagManager,
    private val trackingEventsLogger: TrackingEventsLogger,
) {
    /**
     * The state collector launched in init runs in this scope on Dispatchers.Default. The
     * SupervisorJob keeps one failed child coroutine from cancelling the others.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Single source of truth for the current InquiryState, read from the SavedStateHandle under
     * KEY_STATE. On a fresh handle it is null until init writes the initial state. A StateFlow
     * drops a value equal to the current one, so writing an equal copy emits nothing and leads to
     * no new render.
     */
    private var state: StateFlow<InquiryState?> =
        savedStateHandle.getStateFlow(KEY_STATE, null)

    /**
     * Shared by every render method and by runTransitionWorkerIfNeeded to start workers and side
     * effects; handleState passes it explicitly to runTransitionWorkerIfNeeded.
     */
    internal val workflowContext = WorkflowContextAdapter()
    /**
     * Terminal result for the host: Complete, Cancel, Error or ReinitializeWithFallbackMode. It
     * stays null until setOutput writes it, and setOutput never replaces a value once set.
     */
    internal val output: MutableStateFlow<InquiryWorkflow.Output?> = MutableStateFlow(null)
    /**
     * Latest model built by handleState for the current state; null until the first state has been
     * handled.
     */
    val rendering: MutableStateFlow<IntermediateStepModel?> = MutableStateFlow(null)

    /**
     * Either seeds a fresh handle with the state derived from props or keeps the state saved
     * before recreation. The collector is launched afterwards, so the first value it sees is
     * already the seeded or adjusted state.
     */
    init {
        // A null value means nothing was saved for this handle, so props decide the starting state
        // through getInitialState.
        if (state.value == null)
            updateState(getInitialState(props))
        else {
            // A restored UI step reloads its component state.
            val existingState = state.value as? InquiryState.UiStepRunning
            // Only a UiStepRunning is changed. Any other restored state, including a step whose
            // transition was in progress, is emitted unchanged, and its handling starts whatever
            // worker its transitionStatus calls for.
            existingState?.let {
                updateState(it.copy(isRestoringState = true))
            }
        }

        // Every non-null emitted state is handled here on Dispatchers.Default, including the one
        // just set above; the workflow context sees it first, so a new state cancels the workers
        // of the previous one.
        coroutineScope.launch {
            state.collect(StateCollector(this@InquiryStateManager))
        }
    }

    /**
     * Handles one emitted state in four steps. It starts any transition worker the state's
     * transitionStatus asks for, updates the navigation flags, requests the controller-request
     * collector, and then builds the step model for the state's concrete type and stores it in
     * rendering. Render methods also start their step's own workers and side effects, so the model
     * and those workers come from the same state value.
     */
    fun handleState(state: InquiryState) {
        // Runs before rendering, so the worker for Transitioning, UpdateInquirySession,
        // CheckingForNextState or TransitioningBack is requested for any state type that carries
        // that status.
        runTransitionWorkerIfNeeded(state, workflowContext)

        // Let navigation know whether a back transition is in progress.
        navigationStateManager.setTransitioningBack(state.transitionStatus == TransitionStatus.TransitioningBack)

        // Shared back and cancel action, passed to the render methods that take a backAction. It
        // ends the flow with a Cancel output built from the state current at call time, not at
        // render time.
        val onBackOrCancel: (() -> Unit) = { handleStateOnCancel(includeCameFromStep = false) }

        // Registered under one fixed key on every render, whatever the state, so the collector of
        // the controller's request flow is always requested with the same key.
        workflowContext.runningSideEffect("controllerRequestCollector") {
            externalInquiryController
                .controllerRequestFlow
                .collect(ControllerRequestCollector(this@InquiryStateManager))
        }

        // The when is an expression that covers every InquiryState subtype, so adding a subtype
        // does not compile until it gets a branch and a render method here.
        rendering.value = when (state) {
            is InquiryState.CreateInquiryFromTemplate -> renderCreateInquiryFromTemplate(
                props,
                state,
                onBackOrCancel
            )
            is InquiryState.ResumeFallbackInquiry -> renderResumeFallbackInquiry(
                renderProps = props,
                renderState = state,
                backAction = onBackOrCancel
            )
            is InquiryState.CreateInquirySession -> renderCreateInquirySession(
                props,
                state,
                onBackOrCancel
            )
            is InquiryState.ExchangeOneTimeCode -> renderExchangeOneTimeCode(
                props,
                state,
                onBackOrCancel
            )
            is InquiryState.ShowLoadingSpinner -> renderShowLoadingSpinner(
                props,
                state,
                onBackOrCancel
            )
            is InquiryState.GovernmentIdStepRunning -> renderGovernmentIdStepRunning(props, state)
            is InquiryState.SelfieStepRunning -> renderSelfieStep(props, state, onBackOrCancel)
            is InquiryState.UiStepRunning -> renderUiStep(props, state, onBackOrCancel)
            is InquiryState.DocumentStepRunning -> renderDocumentStep(state)
            is InquiryState.Complete -> renderComplete(state)
            is InquiryState.IntegrationStepRunning -> renderIntegrationStep(props, state)
            is InquiryState.LoadFeatureFlagSession -> renderLoadFeatureFlag(
                state,
                onBackOrCancel
            )
        }
    }

    /**
     * Handles one request the host sent through the ExternalInquiryController.
     */
    internal fun onControllerRequest(controllerRequest: ControllerRequest) {
        // Maps a host request onto the live state. Transition asks a running step to move on,
        // Restart replaces the step with a loading spinner via resyncState, and Cancel ends the
        // flow. States that are not yet inside a step ignore Transition and Restart.
        when (controllerRequest) {
            is ControllerRequest.Transition -> {
                // Reads the live state, because requests arrive from the controller's flow at any
                // time. A UI step first saves its session (UpdateInquirySession with no fixed next
                // step) and then polls, while document, integration and selfie steps start polling
                // at once. Both paths keep the request's reuseWorkflow flag.
                when (val backstackState = this@InquiryStateManager.state.value) {
                    is InquiryState.UiStepRunning -> updateState(
                        backstackState.copy(
                            transitionStatus = TransitionStatus.UpdateInquirySession(
                                nextStep = null,
                                canReuseWorkflow = controllerRequest.reuseWorkflow
                            )
                        )
                    )

                    is InquiryState.DocumentStepRunning, is InquiryState.IntegrationStepRunning, is InquiryState.SelfieStepRunning -> updateState(
                        backstackState.updateTransitionStatus(
                            TransitionStatus.CheckingForNextState(
                                canReuseWorkflow = controllerRequest.reuseWorkflow
                            )
                        )
                    )
                    // transitions don't make sense for these states, no-op
                    is InquiryState.CreateInquiryFromTemplate,
                    is InquiryState.ResumeFallbackInquiry,
                    is InquiryState.CreateInquirySession,
                    is InquiryState.ExchangeOneTimeCode,
                    is InquiryState.ShowLoadingSpinner,
                    is InquiryState.GovernmentIdStepRunning,
                    is InquiryState.Complete,
                    is InquiryState.LoadFeatureFlagSession,
                    null -> {
                        // no-op
                    }
                }
            }

            is ControllerRequest.Restart -> {
                val stateRef = this@InquiryStateManager.state.value
                // Only a StepState can be resynced, since resyncState needs its inquiry id, token,
                // styles and session config. Any other state, or null, ignores the restart.
                if (stateRef !is StepState) {
                    // Restart doesn't make sense when we haven't started the
                    // inquiry yet, no-op
                } else {
                    updateState(resyncState(stateRef))
                }
            }

            is ControllerRequest.Cancel -> {
                // Same path as the back action of loading screens; includeCameFromStep stays false
                // here.
                handleStateOnCancel(includeCameFromStep = false)
            }
        }
    }

    /**
     * Builds a Cancel output from whatever state is current, copying the cancel dialog texts when
     * the state has a cancelDialog. Nothing happens while no state exists. setOutput drops the
     * result if an output was already set, so a cancel after an error or completion has no effect.
     */
    private fun handleStateOnCancel(
        includeCameFromStep: Boolean,
    ) {
        val stateRef = state.value
        if (stateRef == null) return

        setOutput(
            InquiryWorkflow.Output.Cancel(
                inquiryId = stateRef.inquiryId,
                sessionToken = stateRef.sessionToken,
                styles = stateRef.styles,
                titleText = stateRef.cancelDialog?.title,
                promptText = stateRef.cancelDialog?.prompt,
                btnResume = stateRef.cancelDialog?.btnResume,
                btnSubmit = stateRef.cancelDialog?.btnSubmit,
                includeCameFromStep = includeCameFromStep,
            )
        )
    }

    /**
     * Starts no worker itself; the spinner only covers the wait. The work is driven by the state's
     * transitionStatus in runTransitionWorkerIfNeeded. For example, CheckingForNextState runs the
     * polling worker, whose result replaces this state.
     */
    private fun renderShowLoadingSpinner(
        renderProps: InquiryWorkflow.Props,
        renderState: InquiryState.ShowLoadingSpinner,
        backAction: () -> Unit
    ): IntermediateStepModel {
        // Back and cancel are turned off, as on the other setup screens, so the user cannot leave
        // while a network call decides the next state.
        navigationStateManager.setState(canGoBack = false, canCancel = false)
        return LoadingStepModel(
            screen = InquiryLoadingScreen(
                styles = renderState.styles,
                useBasicSpinner = renderState.useBasicSpinner,
                backAction = backAction
            ),
            navigationStepForward = renderState.didGoBack
        )
    }

    /**
     * Maps a GovernmentIdStepRunning state onto the government id child's input. It fills in
     * defaults for a missing country code, asset config and design version, and turns the child's
     * outputs into new states or a terminal output. While a back transition runs, the child is
     * disabled and its camera does not auto-start.
     */
    private fun renderGovernmentIdStepRunning(
        renderProps: InquiryWorkflow.Props,
        renderState: InquiryState.GovernmentIdStepRunning,
    ): IntermediateStepModel =
        GovernmentIdStepModel(
            isEnabled = renderState.transitionStatus != TransitionStatus.TransitioningBack,
            child = governmentIdWorkflow,
            props = GovernmentIdWorkflow.Input(
                sessionToken = renderState.sessionToken,
                countryCode = renderState.countryCode,
                enabledIdClasses = renderState.enabledIdClasses.mapNotNull {
                    // mapNotNull drops id classes whose toIdConfig returns null. Each config uses
                    // the state's country code, or DEFAULT_COUNTRY_CODE when it is null; for
                    // example, a null countryCode builds every config for "US".
                    it.toIdConfig(
                        renderState.countryCode ?: DEFAULT_COUNTRY_CODE,
                        renderState.manualCaptureButtonDelayMs
                    )
                },
                inquiryId = renderState.inquiryId,
                fromStep = renderState.fromStep,
                fromStepName = renderState.fromComponent,
                enableBackStep = renderState.backStepEnabled,
                enableCancelButton = renderState.cancelButtonEnabled,
                enabledCaptureOptions = renderState.enabledCaptureOptionsNativeMobile,
                styles = renderState.styles,
                localization = renderState.localizations.to(
                    countryCode = renderState.countryCode ?: DEFAULT_COUNTRY_CODE,
                    localizationOverrides = renderState.localizationOverrides?.sortedDescending()
                ),
                imageCaptureCount = renderState.imageCaptureCount,
                fieldKeyDocument = renderState.fieldKeyDocument,
                fieldKeyIdClass = renderState.fieldKeyIdClass,
                manualCaptureButtonDelayMs = renderState.manualCaptureButtonDelayMs,
                theme = renderProps.theme,
                shouldSkipReviewScreen = renderState.shouldSkipReviewScreen,
                videoCaptureConfig = VideoCaptureConfig(
                    allowedFileTypes = renderState.enabledCaptureFileTypes,
                    allowedCaptureMethods = renderState.videoCaptureMethods.map {
                        // Converts by enum name, so each capture method in the state must have a
                        // VideoCaptureMethod constant with the same name. Enum.valueOf throws
                        // IllegalArgumentException for a name with no match.
                        VideoCaptureMethod.valueOf(it.toString())
                    },
                    webRtcJwt = renderState.webRtcJwt,
                    audioEnabled = renderState.audioEnabled
                ),
                assetConfig = renderState.assetConfig
                    ?: NextStep.GovernmentId.AssetConfig(),
                hasAutoStartCamera = renderState.transitionStatus != TransitionStatus.TransitioningBack,
                autoClassificationConfig = renderState.autoClassificationConfig,
                reviewCaptureButtonsAxis = renderState.reviewCaptureButtonsAxis,
                pendingPageTextVerticalPosition = renderState.pendingPageTextVerticalPosition,
                digitalIdConfig = renderState.digitalIdConfig,
                staticCaptureTipsEnabled = renderState.staticCaptureTipsEnabled,
                designVersion = if (featureFlagManager.get(K0000DesignFlag)) {
                    // The design flag is read on every render, so the version follows the flag's
                    // current value: on gives K0000, off gives V0.
                    DesignVersion.K0000
                } else {
                    DesignVersion.V0
                }
            ),
            key = renderState.fromStep,
            didGoBack = renderState.didGoBack,
            handler = { output ->
                when (output) {
                    // Back keeps this step but marks it TransitioningBack. The next handleState
                    // then runs the transition-back worker, which needs fromStep, and that
                    // worker's result becomes the state.
                    GovernmentIdWorkflow.Output.Back ->
                        updateState(
                            renderState.copy(
                                transitionStatus = TransitionStatus.TransitioningBack
                            )
                        )

                    // The Cancel output is built from this rendered state rather than the live
                    // one, and includeCameFromStep is left at its default.
                    GovernmentIdWorkflow.Output.Canceled -> setOutput(
                        InquiryWorkflow.Output.Cancel(
                            inquiryId = renderState.inquiryId,
                            sessionToken = renderState.sessionToken,
                            styles = renderState.styles,
                            titleText = renderState.cancelDialog?.title,
                            promptText = renderState.cancelDialog?.prompt,
                            btnResume = renderState.cancelDialog?.btnResume,
                            btnSubmit = renderState.cancelDialog?.btnSubmit
                        )
                    )

                    // Finished starts polling: CheckingForNextState with default arguments makes
                    // runTransitionWorkerIfNeeded run the polling worker for the next step.
                    GovernmentIdWorkflow.Output.Finished ->
                        updateState(
                            renderState.copy(
                                transitionStatus = TransitionStatus.CheckingForNextState()
                            )
                        )

                    is GovernmentIdWorkflow.Output.Error -> if (isInconsistentStateError(output.cause)) {
                        // An inconsistent transition, or a transition from a terminal state,
                        // replaces the step with a resync spinner. Every other error ends the flow
                        // with an Error output.
                        updateState(resyncState(renderState))
                    } else {
                        setErrorOutput(renderState.sessionToken, output.cause)
                    }
                }
            }
        )

    /**
     * Builds the selfie child's input from a SelfieStepRunning state, choosing the poses and the
     * selfie design version. Its outputs are mapped as for the government id step: Back goes to
     * TransitioningBack, Finished to polling, Canceled to a Cancel output, and errors either
     * resync or end the flow.
     */
    private fun renderSelfieStep(
        renderProps: InquiryWorkflow.Props,
        renderState: InquiryState.SelfieStepRunning,
        backAction: () -> Unit
    ): IntermediateStepModel {
        return SelfieStepModel(
            isEnabled = renderState.transitionStatus != TransitionStatus.TransitioningBack,
            child = selfieWorkflow,
            props = SelfieWorkflow.Input(
                sessionToken = renderState.sessionToken,
                inquiryId = renderState.inquiryId,
                stepName = renderState.fromComponent,
                fromStep = renderState.fromStep,
                backStepEnabled = renderState.backStepEnabled,
                cancelButtonEnabled = renderState.cancelButtonEnabled,
                fieldKeySelfie = renderState.fieldKeySelfie,
                requireStrictSelfieCapture = renderState.requireStrictSelfieCapture,
                skipPromptPage = renderState.skipPromptPage,
                localization = renderState.localizations.to(
                    renderState.selfieType == NextStep.Selfie.CaptureMethod.ONLY_CENTER
                ),
                selfieType = renderState.selfieType.to(),
                poses = if (renderState.orderedPoses.isNullOrEmpty()) {
                    // With no ordered pose list in the state, the pose set follows the capture
                    // method. ONLY_CENTER gives [Center], while PROFILE_AND_CENTER and
                    // CONFIGURABLE_POSES give [Center, Left, Right]. The when must cover every
                    // capture method because its value is the list.
                    when (renderState.selfieType) {
                        NextStep.Selfie.CaptureMethod.ONLY_CENTER -> listOf(Selfie.Pose.Center)
                        NextStep.Selfie.CaptureMethod.PROFILE_AND_CENTER, NextStep.Selfie.CaptureMethod.CONFIGURABLE_POSES ->
                            listOf(Selfie.Pose.Center, Selfie.Pose.Left, Selfie.Pose.Right)
                    }
                } else {
                    // A non-empty ordered list is used in its own order, with each pose converted
                    // by to().
                    renderState.orderedPoses?.map { it.to() }
                },
                cameraPermissionsTitle = renderState.localizations.promptPage.cameraPermissionsTitle,
                cameraPermissionsPrompt = renderState.localizations.promptPage.cameraPermissionsPrompt,
                cameraPermissionsAllowButtonText = renderState.localizations.promptPage.cameraPermissionsAllowButtonText,
                cameraPermissionsCancelButtonText = renderState.localizations.promptPage.cameraPermissionsCancelButtonText,
                microphonePermissionsTitle = renderState.localizations.promptPage.microphonePermissionsTitle,
                microphonePermissionsPrompt = renderState.localizations.promptPage.microphonePermissionsPrompt,
                microphonePermissionsBtnContinue = renderState.localizations.promptPage.microphonePermissionsBtnContinueMobile,
                microphonePermissionsBtnCancel = renderState.localizations.promptPage.microphonePermissionsBtnCancel,
                styles = renderState.styles,
                assetConfig = renderState.assetConfig
                    ?: NextStep.Selfie.AssetConfig(),
                videoCaptureConfig = com.jalrador.sdk2.inquiry.selfie.video_capture.VideoCaptureConfig(
                    allowedFileTypes = renderState.enabledCaptureFileTypes,
                    allowedCaptureMethods = renderState.videoCaptureMethods.map {
                        VideoCaptureMethod.valueOf(it.toString())
                    },
                    webRtcJwt = renderState.webRtcJwt,
                    audioEnabled = renderState.audioEnabled
                ),
                pendingPageTextVerticalPosition = renderState.pendingPageTextVerticalPosition,
                poseConfigs = renderState.poseConfigs,
                designVersion = when (renderState.designVersion) {
                    // For V0 and V1, the redesign flag replaces the server's choice: flag on gives
                    // V1 and flag off gives V0. So a step sent as V1 still renders as V0 while the
                    // flag is off. Any other version is passed through unchanged.
                    com.jalrador.sdk2.inquiry.selfie.DesignVersion.V0,
                    com.jalrador.sdk2.inquiry.selfie.DesignVersion.V1 -> {
                        if (featureFlagManager.get(SelfieRedesignMobileSdkFeatureFlag)) {
                            com.jalrador.sdk2.inquiry.selfie.DesignVersion.V1
                        } else {
                            com.jalrador.sdk2.inquiry.selfie.DesignVersion.V0
                        }
                    }

                    else -> renderState.designVersion
                },
                fileUploadUrl = renderState.fileUploadUrl
            ),
            key = renderState.fromStep,
            didGoBack = renderState.didGoBack,
            handler = { output ->
                when (output) {
                    SelfieWorkflow.Output.Back ->
                        updateState(
                            renderState.copy(
                                transitionStatus = TransitionStatus.TransitioningBack
                            )
                        )

                    SelfieWorkflow.Output.Canceled -> setOutput(
                        InquiryWorkflow.Output.Cancel(
                            inquiryId = renderState.inquiryId,
                            sessionToken = renderState.sessionToken,
                            styles = renderState.styles,
                            titleText = renderState.cancelDialog?.title,
                            promptText = renderState.cancelDialog?.prompt,
                            btnResume = renderState.cancelDialog?.btnResume,
                            btnSubmit = renderState.cancelDialog?.btnSubmit
                        )
                    )

                    SelfieWorkflow.Output.Finished ->
                        updateState(renderState.copy(transitionStatus = TransitionStatus.CheckingForNextState()))

                    is SelfieWorkflow.Output.Error -> if (isInconsistentStateError(output.cause)) {
                        updateState(resyncState(renderState))
                    } else {
                        setErrorOutput(renderState.sessionToken, output.cause)
                    }
                }
            }
        )
    }

    /**
     * Renders a server-driven UI step. Normally it returns a UiStepModel keyed by clientSideKey.
     * While the state is being restored after recreation, it instead starts the restore worker and
     * returns a loading model. While a transition error is set, it schedules that error to be
     * cleared after ERROR_DURATION_MS.
     */
    private fun renderUiStep(
        renderProps: InquiryWorkflow.Props,
        renderState: InquiryState.UiStepRunning,
        backAction: () -> Unit
    ): IntermediateStepModel {
        // clientSideKey serves both as the model's name and as its key.
        return UiStepModel(
            name = renderState.clientSideKey,
            isEnabled = renderState.transitionStatus != TransitionStatus.TransitioningBack,
            child = uiWorkflow,
            props = UiWorkflow.Input(
                sessionToken = renderState.sessionToken,
                inquiryId = renderState.inquiryId,
                components = renderState.components,
                stepName = renderState.stepName,
                backStepEnabled = renderState.backStepEnabled,
                cancelButtonEnabled = renderState.cancelButtonEnabled,
                finalStep = renderState.finalStep,
                inquirySessionConfig = renderState.inquirySessionConfig,
                gpsPermissionTitle = renderState.localizations?.promptPage?.gpsPermissionsTitle,
                gpsPermissionExplanation = renderState.localizations?.promptPage?.gpsPermissionsPrompt,
                gpsPermissionBtnSubmit = renderState.localizations?.promptPage?.gpsPermissionsAllowButtonText,
                gpsPermissionBtnCancel = renderState.localizations?.promptPage?.gpsPermissionsBtnCancel,
                gpsOffTitle = renderState.localizations?.promptPage?.gpsFeatureTitle,
                gpsOffExplanation = renderState.localizations?.promptPage?.gpsFeaturePrompt,
                gpsOffBtnSubmit = renderState.localizations?.promptPage?.gpsFeatureTurnOnText,
                styles = renderState.styles,
                serverComponentErrors = renderState.serverComponentErrors,
                isTransitioning = when (renderState.transitionStatus) {
                    is TransitionStatus.CheckingForNextState -> when (renderState.transitionStatus.pollingMode) {
                        // Background polling leaves the form usable, so the step is not marked as
                        // transitioning; blocking polling is.
                        PollingMode.Background -> {
                            false
                        }

                        PollingMode.Blocking -> {
                            true
                        }
                    }

                    is TransitionStatus.Transitioning -> true
                    TransitionStatus.TransitioningBack -> true
                    is TransitionStatus.UpdateInquirySession -> true
                    // With no transition in progress, the form is interactive.
                    null -> false
                },
                transitionError = renderState.transitionError,
                shouldSetupFreshUiState = renderState.isRestoringState
            ),
            key = renderState.clientSideKey,
            didGoBack = renderState.didGoBack,
            handler = { output ->
                when (output) {
                    is UiWorkflow.Output.Error -> if (isInconsistentStateError(output.cause)) {
                        // Same recovery rule as the other steps: inconsistent-state errors resync
                        // and all others end the flow.
                        updateState(resyncState(renderState))
                    } else {
                        // The UI child's message, when it has one, replaces the debug message
                        // derived from the error.
                        setErrorOutput(renderState.sessionToken, output.cause, output.message)
                    }

                    UiWorkflow.Output.Back ->
                        updateState(
                            renderState.copy(transitionStatus = TransitionStatus.TransitioningBack)
                        )

                    UiWorkflow.Output.Canceled -> setOutput(
                        InquiryWorkflow.Output.Cancel(
                            inquiryId = renderState.inquiryId,
                            sessionToken = renderState.sessionToken,
                            styles = renderState.styles,
                            titleText = renderState.cancelDialog?.title,
                            promptText = renderState.cancelDialog?.prompt,
                            btnResume = renderState.cancelDialog?.btnResume,
                            btnSubmit = renderState.cancelDialog?.btnSubmit
                        )
                    )

                    is UiWorkflow.Output.Completed -> setOutput(
                        InquiryWorkflow.Output.Complete(
                            inquiryId = renderState.inquiryId,
                            status = renderState.inquiryStatus,
                            fields = renderState.fields,
                            sessionToken = renderState.sessionToken,
                            redirectUri = renderState.redirectUri
                        )
                    )

                    is UiWorkflow.Output.FinishedWithoutTransition -> {
                        // Carries the child's component params, step name and component into
                        // Transitioning. runTransitionWorkerIfNeeded hands this TransitionData to
                        // the transition worker, and on success the state moves to
                        // UpdateInquirySession with the returned next state.
                        val nextStatus = TransitionStatus.Transitioning(
                            transitionData = TransitionWorker.TransitionData(
                                componentParams = output.componentParams,
                                stepName = output.fromStep,
                                fromComponent = output.fromComponent
                            )
                        )
                        updateState(
                            renderState.copy(
                                transitionStatus = nextStatus
                            )
                        )
                    }

                    is UiWorkflow.Output.FinishedWithTransition -> updateState(
                        renderState.copy(
                            transitionStatus = TransitionStatus.UpdateInquirySession(
                                nextStep = null,
                                canReuseWorkflow = output.canReuseWorkflow
                            )
                        )
                    )
                }
            }
        ).also {
            // Restore mode, which init sets for a UI step found in the saved state. The restore
            // worker is created with the same session token, inquiry id and step name that
            // onSaveState passes to saveComponentConfigs.
            if (renderState.isRestoringState) {
                workflowContext.runningWorker(
                    restoreUiStepStateWorkerFactory.create(
                        sessionToken = renderState.sessionToken,
                        inquiryId = renderState.inquiryId,
                        stepName = renderState.stepName
                    )
                ) { response ->
                    when (response) {
                        // On failure the step cannot be rebuilt, so it is replaced by a resync
                        // spinner built from the rendered state.
                        RestoreUiStepStateWorker.Output.Failure -> {
                            // A result that arrives after the state has left the UI step is
                            // ignored.
                            if ((state.value as? InquiryState.UiStepRunning) == null) return@runningWorker
                            updateState(resyncState(renderState))
                        }

                        is RestoreUiStepStateWorker.Output.Success -> {
                            // Success copies the restored components onto the live UI step, not
                            // the rendered one, and clears isRestoringState. The next render then
                            // returns the real UiStepModel and no longer starts this worker.
                            val uiStepRunningState = (state.value as? InquiryState.UiStepRunning) ?: return@runningWorker
                            // Use the restored component configs and finish restoring.
                            updateState(
                                uiStepRunningState.copy(
                                    components = response.components,
                                    isRestoringState = false
                                )
                            )
                        }
                    }
                }

                // also is inline, so this return leaves renderUiStep itself. During a restore, the
                // loading model is the result, the UiStepModel built above is discarded, and the
                // transition-error timer below is not scheduled.
                return LoadingStepModel(
                    screen = InquiryLoadingScreen(
                        styles = renderState.styles,
                        useBasicSpinner = true, // show spinner instead of the progress bar
                        backAction = backAction
                    ),
                    navigationStepForward = renderState.didGoBack
                )
            }
            // A transition error is shown only for a limited time. The side effect is keyed by the
            // name of the error's code.
            if (renderState.transitionError != null) {
                workflowContext.runningSideEffect(renderState.transitionError.toErrorCode().name) {
                    // After ERROR_DURATION_MS the error is cleared on the live UI step; if the
                    // state has become another type in the meantime, nothing is written. For
                    // example, a recoverable network error set at t = 0 is removed from the step
                    // at about t = 2 s.
                    delay(ERROR_DURATION_MS)
                    (state.value as? InquiryState.UiStepRunning ?: return@runningSideEffect).let {
                        updateState(it.copy(transitionError = null))
                    }
                }
            }
        }
    }

    /**
     * Renders a document step from its server config, using defaults for values the config may
     * omit. The document child's outputs are mapped to states or a terminal output, as for the
     * other capture steps.
     */
    private fun renderDocumentStep(
        renderState: InquiryState.DocumentStepRunning
    ): IntermediateStepModel {
        val documentId = renderState.documentStep.config.documentId
        // A REVIEW start page needs a document id; without one the child starts on the prompt
        // page. For example, REVIEW with a null documentId gives Prompt.
        val startPage = when (renderState.documentStep.config.startPage) {
            NextStep.Document.StartPage.PROMPT -> DocumentWorkflow.StartPage.Prompt
            NextStep.Document.StartPage.REVIEW -> if (documentId != null) {
                DocumentWorkflow.StartPage.Review(
                    documentId = documentId
                )
            } else {
                DocumentWorkflow.StartPage.Prompt
            }
        }

        // Defaults apply when the config leaves a value null: back step off, cancel button on, a
        // default AssetConfig(), and DEFAULT_PROCESSING_TEXT_POSITION for the pending page text.
        return DocumentStepModel(
            isEnabled = renderState.transitionStatus != TransitionStatus.TransitioningBack,
            child = documentWorkflow,
            props = DocumentWorkflow.Input(
                sessionToken = renderState.sessionToken,
                inquiryId = renderState.inquiryId,
                fromStep = renderState.fromStep,
                fromComponent = renderState.fromComponent,
                titleText = renderState.documentStep.config.localizations.promptPage.title,
                promptText = renderState.documentStep.config.localizations.promptPage.prompt,
                disclaimerText = renderState.documentStep.config.localizations.promptPage.disclaimer,
                btnSubmitText = renderState.documentStep.config.localizations.promptPage.btnSubmit,
                pendingTitleText = renderState.documentStep.config.localizations.pendingPage.title,
                pendingDescriptionText = renderState.documentStep.config.localizations.pendingPage.description,
                fieldKey = renderState.documentStep.config.fieldKeyDocument,
                kind = renderState.documentStep.config.kind,
                documentId = documentId,
                startPage = startPage,
                pages = renderState.pages,
                documentFileLimit = renderState.documentStep.config.documentFileLimit,
                backStepEnabled = renderState.documentStep.config.backStepEnabled ?: false,
                cancelButtonEnabled = renderState.documentStep.config.cancelButtonEnabled ?: true,
                cameraPermissionsTitle = renderState.documentStep.config.localizations.promptPage.cameraPermissionsTitle,
                cameraPermissionsPrompt = renderState.documentStep.config.localizations.promptPage.cameraPermissionsPrompt,
                cameraPermissionButtonText = renderState.documentStep.config.localizations.promptPage.cameraPermissionsAllowButtonText,
                cameraPermissionButtonCancel = renderState.documentStep.config.localizations.promptPage.cameraPermissionsCancelButtonText,
                styles = renderState.styles,
                assetConfig = renderState.assetConfig ?: NextStep.Document.AssetConfig(),
                pendingPageTextVerticalPosition = renderState.documentStep.config.pendingPageTextVerticalPosition
                    ?: DEFAULT_PROCESSING_TEXT_POSITION,
            ),
            key = renderState.fromStep,
            didGoBack = renderState.didGoBack,
            handler = { output ->
                when (output) {
                    DocumentWorkflow.Output.Back ->
                        updateState(
                            renderState.copy(
                                transitionStatus = TransitionStatus.TransitioningBack
                            )
                        )

                    DocumentWorkflow.Output.Canceled -> setOutput(
                        InquiryWorkflow.Output.Cancel(
                            inquiryId = renderState.inquiryId,
                            sessionToken = renderState.sessionToken,
                            styles = renderState.styles,
                            titleText = renderState.cancelDialog?.title,
                            promptText = renderState.cancelDialog?.prompt,
                            btnResume = renderState.cancelDialog?.btnResume,
                            btnSubmit = renderState.cancelDialog?.btnSubmit
                        )
                    )

                    DocumentWorkflow.Output.Finished ->
                        updateState(renderState.copy(transitionStatus = TransitionStatus.CheckingForNextState()))

                    is DocumentWorkflow.Output.Errored -> if (isInconsistentStateError(output.cause)) {
                        updateState(resyncState(renderState))
                    } else {
                        setErrorOutput(renderState.sessionToken, output.cause)
                    }
                }
            }
        )
    }

    /**
     * Completion is reported from a side effect keyed "complete", carrying the inquiry status,
     * fields and redirect URI; CompleteStepModel has nothing to show. setOutput keeps only the
     * first output, so running this side effect again changes nothing.
     */
    private fun renderComplete(
        renderState: InquiryState.Complete
    ): IntermediateStepModel {
        workflowContext.runningSideEffect("complete") {
            setOutput(
                InquiryWorkflow.Output.Complete(
                    inquiryId = renderState.inquiryId,
                    status = renderState.inquiryStatus,
                    fields = renderState.fields,
                    sessionToken = renderState.sessionToken,
                    redirectUri = renderState.redirectUri
                )
            )
        }
        return CompleteStepModel()
    }

    private fun renderIntegrationStep(
        renderProps: InquiryWorkflow.Props,
        renderState: InquiryState.IntegrationStepRunning
    ): IntermediateStepModel {
        // In the integration step, Finished saves the session and then polls (UpdateInquirySession
        // with no next step and no workflow reuse). Back goes to TransitioningBack and Cancel ends
        // the flow with a Cancel output. isTransitioning follows the same mapping as in the UI
        // step.
        return IntegrationStepModel(
            isEnabled = renderState.transitionStatus != TransitionStatus.TransitioningBack,
            child = integrationWorkflow,
            props = IntegrationWorkflow.Input(
                inquiryId = renderState.inquiryId,
                sessionToken = renderState.sessionToken,
                stepName = renderState.stepName,
                type = renderState.type,
                flowUrl = renderState.flowUrl,
                redirectPath = renderState.redirectPath,
                integrationBrowserType = renderState.integrationStepBrowserType,
                backStepEnabled = renderState.backStepEnabled,
                cancelButtonEnabled = renderState.cancelButtonEnabled,
                inquirySessionConfig = renderState.inquirySessionConfig,
                styles = renderState.styles,
                transitionError = renderState.transitionError,
                integrationPage = renderState.integrationPage,
                isTransitioning = when (renderState.transitionStatus) {
                    is TransitionStatus.CheckingForNextState -> when (renderState.transitionStatus.pollingMode) {
                        PollingMode.Background -> {
                            false
                        }

                        PollingMode.Blocking -> {
                            true
                        }
                    }

                    is TransitionStatus.Transitioning -> true
                    TransitionStatus.TransitioningBack -> true
                    is TransitionStatus.UpdateInquirySession -> true
                    null -> false
                }
            ),
            key = renderState.fromStep,
            didGoBack = renderState.didGoBack,
            handler = { output ->
                when (output) {
                    IntegrationWorkflow.Output.Finished -> {
                        updateState(
                            renderState.copy(
                                transitionStatus = TransitionStatus.UpdateInquirySession(
                                    nextStep = null,
                                    canReuseWorkflow = false
                                )
                            )
                        )
                    }
                    IntegrationWorkflow.Output.Cancel -> setOutput(
                        InquiryWorkflow.Output.Cancel(
                            inquiryId = renderState.inquiryId,
                            sessionToken = renderState.sessionToken,
                            styles = renderState.styles,
                            titleText = renderState.cancelDialog?.title,
                            promptText = renderState.cancelDialog?.prompt,
                            btnResume = renderState.cancelDialog?.btnResume,
                            btnSubmit = renderState.cancelDialog?.btnSubmit
                        )
                    )

                    IntegrationWorkflow.Output.Error -> {}
                    IntegrationWorkflow.Output.Back -> updateState(
                        renderState.copy(
                            transitionStatus = TransitionStatus.TransitioningBack
                        )
                    )
                }
            }
        )
    }

    /**
     * Creates a session for an existing inquiry behind a blocking spinner. On success the state
     * moves on to loading feature flags, with the new token and session config. An error ends the
     * flow and reports the token this state already held.
     */
    private fun renderCreateInquirySession(
        renderProps: InquiryWorkflow.Props,
        renderState: InquiryState.CreateInquirySession,
        backAction: () -> Unit
    ): IntermediateStepModel {
        navigationStateManager.setState(canGoBack = false, canCancel = false)
        workflowContext.runningWorker(
            inquirySessionWorker.create(
                inquiryId = renderState.inquiryId,
                inquirySessionDataWrapper = renderState.inquirySessionDataWrapper
            )
        ) { output ->
            when (output) {
                is CreateInquirySessionResult.Success -> {
                    // The new token replaces any token in this state, and every later state built
                    // from LoadFeatureFlagSession carries it forward.
                    updateState(
                        InquiryState.LoadFeatureFlagSession(
                            inquiryId = renderState.inquiryId,
                            sessionToken = output.sessionToken,
                            inquirySessionConfig = output.inquirySessionConfig,
                        )
                    )
                    // Tracking is switched on or off from the flag's value at this moment, and is
                    // then given the new session token.
                    trackingEventsLogger.setIsEnabled(featureFlagManager.get(TrackingEventsMobileSdkFeatureFlag))
                    trackingEventsLogger.setSessionToken(output.sessionToken)
                    // The host's start event receives the token after
                    // InquiryArguments.removeBearer, while the states keep the token as the worker
                    // returned it.
                    externalEventLogger.logEvent(
                        InquiryEvent.StartEvent(
                            inquiryId = renderState.inquiryId,
                            sessionToken = InquiryArguments.removeBearer(output.sessionToken),
                        )
                    )
                }

                is CreateInquirySessionResult.Error -> setErrorOutput(
                    renderState.sessionToken,
                    output.cause
                )
            }
        }
        return LoadingStepModel(
            screen = InquiryLoadingScreen(
                styles = renderState.styles,
                useBasicSpinner = true,  // show spinner instead of the progress bar
                backAction = backAction
            ),
            navigationStepForward = renderState.didGoBack
        )
    }

    /**
     * Exchanges a one-time link code for an inquiry id and possibly a session token, behind a
     * blocking spinner; an error ends the flow.
     */
    private fun renderExchangeOneTimeCode(
        renderProps: InquiryWorkflow.Props,
        renderState: InquiryState.ExchangeOneTimeCode,
        backAction: () -> Unit
    ): IntermediateStepModel {
        navigationStateManager.setState(canGoBack = false, canCancel = false)
        workflowContext.runningWorker(
            exchangeOneTimeCodeWorkerFactory.create(
                oneTimeCode = renderState.oneTimeLinkCode,
            )
        ) { output ->
            when (output) {
                is ExchangeOneTimeCodeResult.Success -> {
                    // With no token returned, a session still has to be created for the returned
                    // inquiry id.
                    if (output.sessionToken == null) {
                        updateState(
                            InquiryState.CreateInquirySession(
                                inquiryId = output.inquiryId,
                            )
                        )
                    } else {
                        // With a token returned, session creation is skipped and the state goes
                        // straight to polling behind a spinner, with no styles and the default
                        // session config.
                        updateState(
                            InquiryState.ShowLoadingSpinner(
                                sessionToken = output.sessionToken,
                                transitionStatus = TransitionStatus.CheckingForNextState(),
                                inquiryId = output.inquiryId,
                                styles = null,
                                useBasicSpinner = true,
                                inquirySessionConfig = InquirySessionConfig.Default,
                            )
                        )
                    }
                }

                is ExchangeOneTimeCodeResult.Error -> setErrorOutput(
                    renderState.sessionToken,
                    output.cause
                )
            }
        }
        return LoadingStepModel(
            screen = InquiryLoadingScreen(
                styles = renderState.styles,
                useBasicSpinner = true,  // show spinner instead of the progress bar
                backAction = backAction
            ),
            navigationStepForward = renderState.didGoBack
        )
    }

    /**
     * Loads feature flags for the new session. Success and error both lead to the same loading
     * spinner, so a failed flag fetch does not stop the inquiry.
     */
    private fun renderLoadFeatureFlag(
        renderState: InquiryState.LoadFeatureFlagSession,
        backAction: () -> Unit
    ): IntermediateStepModel {
        navigationStateManager.setState(canGoBack = false, canCancel = false)
        workflowContext.runningWorker(
            featureFlagWorkerFactory.create(renderState.sessionToken)
        ) { output ->
            when (output) {
                is FeatureFlagWorker.Response.Success,
                is FeatureFlagWorker.Response.Error -> {
                    // Styles stay null, and the session config obtained when the session was
                    // created is carried forward.
                    updateState(
                        InquiryState.ShowLoadingSpinner(
                            sessionToken = renderState.sessionToken,
                            inquiryId = renderState.inquiryId,
                            styles = null,
                            useBasicSpinner = true,
                            inquirySessionConfig = renderState.inquirySessionConfig,
                        )
                    )
                }
            }
        }
        return LoadingStepModel(
            screen = InquiryLoadingScreen(
                styles = renderState.styles,
                useBasicSpinner = true,
                backAction = backAction
            ),
            navigationStepForward = renderState.didGoBack
        )
    }

    /**
     * Creates a new inquiry from the template, account, reference and field values held in the
     * state, through the shared create-inquiry path.
     */
    private fun renderCreateInquiryFromTemplate(
        renderProps: InquiryWorkflow.Props,
        renderState: InquiryState.CreateInquiryFromTemplate,
        backAction: () -> Unit
    ): IntermediateStepModel {
        return renderInquiryFromAttributes(
            renderProps = renderProps,
            inquiryAttributes = InquiryAttributes(
                inquiryTemplate = renderState.templateId,
                inquiryTemplateVersion = renderState.templateVersion,
                inquiryId = renderState.inquiryId,
                sessionToken = renderState.sessionToken,
                environment = renderProps.environment,
                environmentId = renderState.environmentId,
                accountId = renderState.accountId,
                referenceId = renderState.referenceId,
                accountAttributes = renderState.fields,
                themeSetId = renderState.themeSetId,
            ),
            styles = renderState.styles,
            didGoBack = renderState.didGoBack,
            backAction = backAction
        )
    }

    /**
     * Resumes a fallback inquiry through the same create-inquiry path, passing only its id, its
     * token and the environment.
     */
    private fun renderResumeFallbackInquiry(
        renderProps: InquiryWorkflow.Props,
        renderState: InquiryState.ResumeFallbackInquiry,
        backAction: () -> Unit
    ): IntermediateStepModel {
        return renderInquiryFromAttributes(
            renderProps = renderProps,
            inquiryAttributes = InquiryAttributes(
                inquiryId = renderState.fallbackInquiryId,
                sessionToken = renderState.fallbackSessionToken,
                environment = renderProps.environment
            ),
            styles = renderState.styles,
            didGoBack = renderState.didGoBack,
            backAction = backAction,
        )
    }

    /**
     * Runs the create-inquiry worker for the given attributes behind a blocking spinner. A
     * fallback inquiry id in the result asks the host, through output, to reinitialize in fallback
     * mode. A normal id continues with session creation. On error, the worker's own debug message
     * replaces the derived one.
     */
    private fun renderInquiryFromAttributes(
        renderProps: InquiryWorkflow.Props,
        inquiryAttributes: InquiryAttributes,
        styles: StepStyle?,
        didGoBack: Boolean,
        backAction: () -> Unit,
    ): IntermediateStepModel {
        navigationStateManager.setState(canGoBack = false, canCancel = false)
        workflowContext.runningWorker(
            createInquiryWorker.create(
                inquiryAttributes = inquiryAttributes
            )
        ) { output ->
            when (output) {
                is CreateInquiryResult.Success -> {
                    if (output.inquiryId.isFallbackInquiryId()) {
                        setOutput(
                            InquiryWorkflow.Output.ReinitializeWithFallbackMode(
                                inquiryId = output.inquiryId,
                                sessionToken = output.fallbackSessionToken
                            )
                        )
                    } else {
                        updateState(
                            InquiryState.CreateInquirySession(
                                inquiryId = output.inquiryId,
                                inquirySessionDataWrapper = output.inquirySession
                            )
                        )
                    }
                }

                is CreateInquiryResult.Error -> setErrorOutput(
                    inquiryAttributes.sessionToken,
                    output.cause,
                    output.debugMessage
                )
            }
        }
        return LoadingStepModel(
            screen = InquiryLoadingScreen(
                styles = styles,
                useBasicSpinner = true,
                backAction = backAction
            ),
            navigationStepForward = didGoBack
        )
    }

    /**
     * Starts the network worker that a state's transitionStatus calls for, whatever the state
     * type. Transitioning submits step data, UpdateInquirySession saves the session,
     * CheckingForNextState polls for the next step, and TransitioningBack asks for the previous
     * step. Each worker needs a session token and an inquiry id, and going back also needs
     * fromStep. Without them nothing is started and the state stays as it is.
     */
    private fun runTransitionWorkerIfNeeded(
        renderState: InquiryState,
        context: WorkflowContextAdapter
    ) {
        // Token, id and fromStep come from the state being handled. Worker results that build a
        // new state read the live state instead, since it may have changed while the worker ran.
        val sessionToken = renderState.sessionToken
        val inquiryId = renderState.inquiryId
        val fromStep = renderState.fromStep
        when (val transitionStatus = renderState.transitionStatus) {
            is TransitionStatus.Transitioning -> {
                if (sessionToken == null || inquiryId == null) {
                    // Not enough session data to run the worker.
                } else {
                    context.runningWorker(
                        transitionWorkerFactory.create(
                            sessionToken = sessionToken,
                            inquiryId = inquiryId,
                            inquirySessionConfig = renderState.inquirySessionConfig,
                            transitionData = transitionStatus.transitionData
                        )
                    ) { response ->
                        when (response) {
                            is TransitionWorker.Response.Error -> {
                                // Transition errors go to the shared handler. Depending on the
                                // cause, it sets field errors, resyncs, shows a transient error or
                                // ends the flow.
                                runTransitionWorkerIfNeededHandleError(
                                    this,
                                    renderState,
                                    sessionToken,
                                    response.cause
                                )
                            }

                            is TransitionWorker.Response.Success -> {
                                // Success keeps the current step but sets UpdateInquirySession
                                // with the server's next state, so the session is saved before
                                // that state is shown. If no live state exists, the result is
                                // dropped.
                                updateState(
                                    state.value?.updateTransitionStatus(
                                        TransitionStatus.UpdateInquirySession(
                                            nextStep = response.nextState,
                                            canReuseWorkflow = false
                                        )
                                    ) ?: return@runningWorker
                                )
                            }
                        }
                    }
                }
            }

            is TransitionStatus.UpdateInquirySession -> {
                if (sessionToken == null || inquiryId == null) {
                    // Not enough session data to run the worker.
                } else {
                    context.runningWorker(
                        updateInquirySessionWorkerFactory.create(
                            sessionToken = sessionToken,
                            inquiryId = inquiryId,
                            inquirySessionConfig = renderState.inquirySessionConfig
                        )
                    ) { response ->
                        when (response) {
                            is UpdateInquiryResult.Error -> setErrorOutput(
                                sessionToken,
                                response.cause
                            )

                            is UpdateInquiryResult.Success -> {
                                // If no live state exists, the result is dropped.
                                val currentState =
                                    state.value ?: return@runningWorker
                                // A next step handed over by the transition worker is shown
                                // directly. Without one, as after a controller request or an
                                // integration or UI step finishing with a transition, the step
                                // switches to polling and keeps canReuseWorkflow.
                                if (transitionStatus.nextStep != null) {
                                    updateState(transitionStatus.nextStep)
                                } else {
                                    updateState(
                                        currentState.updateTransitionStatus(
                                            TransitionStatus.CheckingForNextState(canReuseWorkflow = transitionStatus.canReuseWorkflow)
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            }

            is TransitionStatus.CheckingForNextState -> {
                if (sessionToken == null || inquiryId == null) {
                    // Not enough session data to start the polling worker.
                } else {
                    context.runningWorker(
                        pollingWorker.create(
                            sessionToken = sessionToken,
                            inquiryId = inquiryId,
                            pollingMode = transitionStatus.pollingMode,
                            inquirySessionConfig = renderState.inquirySessionConfig,
                            awaitCanReuseWorkflow = transitionStatus.canReuseWorkflow
                        )
                    ) { response ->
                        when (response) {
                            is PollingWorker.Response.Success -> {
                                // The polling response builds the next state from the live state
                                // and the canReuseWorkflow flag, and that result is written as
                                // returned.
                                updateState(
                                    response.getNextState(
                                        currentState = state.value,
                                        possibleStateReuse = transitionStatus.canReuseWorkflow
                                    )
                                )
                            }

                            is PollingWorker.Response.Error -> {
                                // Polling errors take the same recovery path as transition errors.
                                runTransitionWorkerIfNeededHandleError(
                                    this,
                                    renderState,
                                    sessionToken,
                                    response.cause
                                )
                            }
                        }
                    }
                }
            }

            TransitionStatus.TransitioningBack -> {
                // Going back also needs fromStep, because the worker is told which step to go back
                // from.
                if (sessionToken == null || inquiryId == null || fromStep == null) {
                    // Not enough session data to run the worker.
                } else {
                    context.runningWorker(
                        transitionBackWorker.create(
                            sessionToken = sessionToken,
                            inquiryId = inquiryId,
                            previousFrom = fromStep,
                            inquirySessionConfig = renderState.inquirySessionConfig
                        )
                    ) { response ->
                        when (response) {
                            is TransitionBackResult.Success -> {
                                // didGoBack is set on the returned state before it is written, so
                                // the render methods pass it on as didGoBack or
                                // navigationStepForward.
                                response.nextState.didGoBack = true
                                updateState(response.nextState)
                            }

                            is TransitionBackResult.Error -> {
                                // A resync needs a StepState. A non-step state with an
                                // inconsistent error, or any other error, ends the flow.
                                if (isInconsistentStateError(response.cause) &&
                                    renderState is StepState
                                ) {
                                    updateState(resyncState(renderState))
                                } else {
                                    setErrorOutput(sessionToken, response.cause)
                                }
                            }
                        }
                    }
                }
            }

            // No transition is pending, so no worker is started.
            null -> {
                // No-op
            }
        }
    }

    /**
     * Recovers from a failed transition or poll according to the cause. Non-network causes end the
     * flow. Among network causes, invalid field values go back to the UI step as per-component
     * errors, and an inconsistent transition resyncs a step state. Other recoverable causes are
     * shown on the UI step as a transient error, and the rest end the flow.
     */
    private fun runTransitionWorkerIfNeededHandleError(
        stateManager: InquiryStateManager,
        renderState: InquiryState,
        sessionToken: String,
        cause: InternalErrorInfo
    ) {
        // Every cause outside NetworkErrorInfo ends the flow with an Error output.
        when (cause) {
            is InternalErrorInfo.CameraErrorInfo,
            is InternalErrorInfo.ConfigurationErrorInfo,
            is InternalErrorInfo.IntegrationErrorInfo,
            is InternalErrorInfo.NoDiskSpaceErrorInfo,
            is InternalErrorInfo.PermissionErrorInfo,
            is InternalErrorInfo.UnknownErrorInfo,
            is InternalErrorInfo.WebRtcIntegrationErrorInfo,
            is InternalErrorInfo.InvalidOneTimeLinkCode -> stateManager.setErrorOutput(sessionToken, cause)

            is InternalErrorInfo.NetworkErrorInfo -> {
                // Unlike isInconsistentStateError, this handler does not resync on
                // TransitionFromTerminalStateError; that error goes through the recoverable check
                // below.
                when (cause.responseError) {
                    is ErrorResponse.Error.InvalidFieldValueError -> {
                        // Only a live UI step can show field errors. For any other state the error
                        // is dropped, and the state keeps its transition status.
                        val uiState = stateManager.state.value as? InquiryState.UiStepRunning ?: return
                        // Clearing transitionStatus ends the transition so the form is interactive
                        // again, and the detail values become serverComponentErrors. For example,
                        // details with two entries give a list of those two values.
                        stateManager.updateState(
                            uiState.copy(
                                transitionStatus = null,
                                serverComponentErrors =
                                cause.responseError.details?.values?.toList()
                            )
                        )
                    }

                    is ErrorResponse.Error.InconsistentTransitionError -> {
                        // Resyncs only a step state; otherwise the flow ends with an Error output.
                        if (renderState is StepState) {
                            stateManager.updateState(resyncState(renderState))
                        } else {
                            stateManager.setErrorOutput(sessionToken, cause)
                        }
                    }

                    is ErrorResponse.Error.FieldNotFoundError,
                    is ErrorResponse.Error.InactiveTemplateError,
                    is ErrorResponse.Error.InvalidConfigError,
                    is ErrorResponse.Error.RateLimitExceededError,
                    is ErrorResponse.Error.TransitionFromTerminalStateError,
                    is ErrorResponse.Error.UnauthenticatedError,
                    is ErrorResponse.Error.UnknownError,
                    null -> {
                        // A recoverable error on a UI step clears the transition and sets
                        // transitionError, which renderUiStep removes again after
                        // ERROR_DURATION_MS. Off a UI step, nothing is written.
                        if (cause.isRecoverable) {
                            val uiState =
                                stateManager.state.value as? InquiryState.UiStepRunning ?: return
                            stateManager.updateState(
                                uiState.copy(
                                    transitionStatus = null,
                                    transitionError = cause
                                )
                            )
                        } else {
                            // A non-recoverable error ends the flow.
                            stateManager.setErrorOutput(sessionToken, cause)
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses the starting state from props. A template creates a new inquiry and a one-time code
     * is exchanged first. An existing inquiry either resumes in fallback mode, creates a session
     * or starts polling with the given token.
     */
    internal fun getInitialState(props: InquiryWorkflow.Props): InquiryState {
        return when (props) {
            is InquiryWorkflow.Props.TemplateProps -> InquiryState.CreateInquiryFromTemplate(
                templateId = props.templateId,
                templateVersion = props.templateVersion,
                accountId = props.accountId,
                environmentId = props.environmentId,
                referenceId = props.referenceId,
                fields = props.fields,
                themeSetId = props.themeSetId,
                staticInquiryTemplate = props.staticInquiryTemplate,
                redirectUri = props.redirectUri
            )

            is InquiryWorkflow.Props.OneTimeCodeProps -> InquiryState.ExchangeOneTimeCode(props.oneTimeLinkCode)

            is InquiryWorkflow.Props.InquiryProps -> {
                // A fallback id is resumed only when a token is present; a fallback id with a null
                // token falls through to session creation.
                if (props.inquiryId.isFallbackInquiryId() && props.sessionToken != null) {
                    InquiryState.ResumeFallbackInquiry(
                        fallbackInquiryId = props.inquiryId,
                        fallbackSessionToken = props.sessionToken!!
                    )
                } else if (props.sessionToken.isNullOrEmpty()) {
                    // Without a usable token, a session must first be created for the inquiry.
                    InquiryState.CreateInquirySession(
                        inquiryId = props.inquiryId,
                    )
                } else {
                    // When a token is given, creation is skipped and the inquiry is polled for its
                    // current step behind a basic spinner, using the default session config.
                    InquiryState.ShowLoadingSpinner(
                        sessionToken = props.sessionToken,
                        transitionStatus = TransitionStatus.CheckingForNextState(),
                        inquiryId = props.inquiryId,
                        styles = null,
                        useBasicSpinner = true,
                        inquirySessionConfig = InquirySessionConfig.Default,
                    )
                }
            }
        }
    }

    /**
     * The only writer of state. The value is stored in the SavedStateHandle, whose StateFlow then
     * emits it to the collector started in init. SavedStateHandle.set rejects values of types a
     * Bundle cannot hold.
     */
    private fun updateState(newState: InquiryState) {
        savedStateHandle[KEY_STATE] = newState
    }

    /**
     * For a UI step, stores the current component configs through the helper under the session
     * token, inquiry id and step name. The restore worker that renderUiStep starts after
     * recreation is created with these same three values. Other states save nothing here.
     */
    fun onSaveState() {
        (state.value as? InquiryState.UiStepRunning)?.let { uiStepRunning ->
            uiStepSavedStateHelper.saveComponentConfigs(
                sessionToken = uiStepRunning.sessionToken,
                inquiryId = uiStepRunning.inquiryId,
                stepName = uiStepRunning.stepName,
                components = uiStepRunning.components
            )
        }
    }

    /**
     * Drops the current step and returns a basic spinner with the same inquiry id, token, styles
     * and session config. It is used after inconsistent-state errors, failed restores and host
     * Restart requests.
     */
    private fun resyncState(stepState: StepState): InquiryState.ShowLoadingSpinner {
        return InquiryState.ShowLoadingSpinner(
            inquiryId = stepState.inquiryId,
            sessionToken = stepState.sessionToken,
            styles = stepState.styles,
            useBasicSpinner = true,
            inquirySessionConfig = stepState.inquirySessionConfig,
        )
    }

    /**
     * Returns true if [error] is a network error caused by
     * [ErrorResponse.Error.InconsistentTransitionError] or
     * [ErrorResponse.Error.TransitionFromTerminalStateError], otherwise false.
     */
    private fun isInconsistentStateError(error: InternalErrorInfo): Boolean {
        // For example, a NetworkErrorInfo whose responseError is InconsistentTransitionError gives
        // true. One with UnknownError or a null responseError gives false, as does any non-network
        // cause.
        return when (error) {
            is InternalErrorInfo.NetworkErrorInfo -> {
                when (error.responseError) {
                    is ErrorResponse.Error.InconsistentTransitionError -> true
                    is ErrorResponse.Error.TransitionFromTerminalStateError -> true
                    else -> false
                }
            }

            else -> false
        }
    }


    /**
     * Ends the flow with an Error output holding the error code, the cause, the token known at the
     * time (possibly null) and a debug message.
     */
    private fun setErrorOutput(
        sessionToken: String?,
        error: InternalErrorInfo,
        // If present, replaces the debug message derived from the error.
        debugMessage: String? = null
    ) {
        // An explicit debugMessage wins over the one derived from the error, as with the
        // create-inquiry worker's message.
        setOutput(
            InquiryWorkflow.Output.Error(
                debugMessage ?: error.toExternalDebugMessage(),
                error.toErrorCode(),
                cause = error,
                sessionToken = sessionToken
            )
        )
    }

    /**
     * The first output wins: once one is set, later Cancel, Error, Complete or reinitialize
     * outputs are ignored. For example, a Cancel after an Error leaves the Error in place.
     */
    private fun setOutput(output: InquiryWorkflow.Output) {
        if (this.output.value != null) return
        this.output.value = output
    }

    /**
     * Dagger assisted factory: callers supply props and the SavedStateHandle, and Dagger injects
     * every other constructor argument.
     */
    @AssistedFactory
    interface Factory {
        fun create(
            props: InquiryWorkflow.Props,
            savedStateHandle: SavedStateHandle
        ): InquiryStateManager
    }

    companion object {
        /**
         * Key of the InquiryState in the SavedStateHandle; it must stay the same for a saved state
         * to be found again after recreation.
         */
        private const val KEY_STATE = "state"
        /**
         * Country used for the id configs and the localization when the government id state has no
         * country code.
         */
        private const val DEFAULT_COUNTRY_CODE = "US"
        /**
         * How long, in milliseconds, a transient transition error stays on a UI step before
         * renderUiStep clears it.
         */
        private const val ERROR_DURATION_MS = 2000L
    }
}
