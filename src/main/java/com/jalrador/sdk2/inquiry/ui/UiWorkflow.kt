package com.jalrador.sdk2.inquiry.ui

import com.jalrador.sdk2.inquiry.network.core.InternalErrorInfo
import com.jalrador.sdk2.inquiry.network.dto.NextStep
import com.jalrador.sdk2.inquiry.network.dto.ui.styling.StepStyle
import com.jalrador.sdk2.inquiry.shared.inquiry_session.InquirySessionConfig
import com.squareup.workflow1.Snapshot
import com.squareup.workflow1.StatefulWorkflow
import javax.inject.Inject

/** The UI step's state: the components as the user has filled them in. */
data class UiState(val components: List<NextStep.Ui.Component>)

/**
 * A server-described UI step (forms, buttons). Its screens are not part of this SDK fragment: the
 * workflow keeps the step's props as its rendering and the host sends the step's outputs.
 */
class UiWorkflow @Inject constructor() : StatefulWorkflow<UiWorkflow.Input, UiState, UiWorkflow.Output, Any>() {
  data class Input(
    val sessionToken: String,
    val inquiryId: String,
    val components: List<NextStep.Ui.Component>,
    val stepName: String,
    val backStepEnabled: Boolean,
    val cancelButtonEnabled: Boolean,
    val finalStep: Boolean,
    val inquirySessionConfig: InquirySessionConfig,
    val gpsPermissionTitle: String?,
    val gpsPermissionExplanation: String?,
    val gpsPermissionBtnSubmit: String?,
    val gpsPermissionBtnCancel: String?,
    val gpsOffTitle: String?,
    val gpsOffExplanation: String?,
    val gpsOffBtnSubmit: String?,
    val styles: StepStyle?,
    val serverComponentErrors: List<String>?,
    val isTransitioning: Boolean,
    val transitionError: InternalErrorInfo?,
    val shouldSetupFreshUiState: Boolean,
  )

  sealed class Output {
    data class Error(val cause: InternalErrorInfo, val message: String?) : Output()
    data object Back : Output()
    data object Canceled : Output()
    data object Completed : Output()
    /** The step's answers, to be sent with the transition: componentParams by component name. */
    data class FinishedWithoutTransition(
      val componentParams: Map<String, Any?>,
      val fromStep: String,
      val fromComponent: String,
    ) : Output()
    data class FinishedWithTransition(val canReuseWorkflow: Boolean) : Output()
  }

  override fun initialState(props: Input, snapshot: Snapshot?): UiState = UiState(props.components)

  override fun render(renderProps: Input, renderState: UiState, context: RenderContext): Any = renderProps

  override fun snapshotState(state: UiState): Snapshot? = null
}
