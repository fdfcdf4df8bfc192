package com.jalrador.sdk2.inquiry.integration

import com.jalrador.sdk2.inquiry.network.core.InternalErrorInfo
import com.jalrador.sdk2.inquiry.network.dto.ui.styling.StepStyle
import com.jalrador.sdk2.inquiry.shared.inquiry_session.InquirySessionConfig
import com.squareup.workflow1.Snapshot
import com.squareup.workflow1.StatefulWorkflow
import javax.inject.Inject

/**
 * A third-party integration step (a flow opened in a browser). Its screens are not part of this
 * SDK fragment: the workflow keeps the step's props as its rendering and the host sends the step's
 * outputs.
 */
class IntegrationWorkflow @Inject constructor() :
  StatefulWorkflow<IntegrationWorkflow.Input, IntegrationWorkflow.State, IntegrationWorkflow.Output, Any>() {

  data class State(val flowUrl: String?)

  data class Input(
    val inquiryId: String,
    val sessionToken: String,
    val stepName: String,
    val type: String,
    val flowUrl: String?,
    val redirectPath: String?,
    val integrationBrowserType: String?,
    val backStepEnabled: Boolean,
    val cancelButtonEnabled: Boolean,
    val inquirySessionConfig: InquirySessionConfig,
    val styles: StepStyle?,
    val transitionError: InternalErrorInfo?,
    val integrationPage: String?,
    val isTransitioning: Boolean,
  )

  sealed class Output {
    data object Finished : Output()
    data object Cancel : Output()
    data object Error : Output()
    data object Back : Output()
  }

  override fun initialState(props: Input, snapshot: Snapshot?): State = State(props.flowUrl)

  override fun render(renderProps: Input, renderState: State, context: RenderContext): Any = renderProps

  override fun snapshotState(state: State): Snapshot? = null
}
