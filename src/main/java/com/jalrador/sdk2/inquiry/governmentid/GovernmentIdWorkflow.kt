package com.jalrador.sdk2.inquiry.governmentid

import com.jalrador.sdk2.inquiry.governmentid.video_capture.VideoCaptureConfig
import com.jalrador.sdk2.inquiry.network.core.InternalErrorInfo
import com.jalrador.sdk2.inquiry.network.dto.NextStep
import com.jalrador.sdk2.inquiry.network.dto.ui.styling.StepStyle
import com.squareup.workflow1.Snapshot
import com.squareup.workflow1.StatefulWorkflow
import javax.inject.Inject

enum class DesignVersion { V0, K0000 }

/** One ID class the step accepts, for the country it is captured in. */
data class IdConfig(
  val idClass: String,
  val countryCode: String,
  val requiresBack: Boolean,
  val manualCaptureButtonDelayMs: Long,
)

/** The ID class as a capture config; a class with no name is left out (null). */
fun NextStep.GovernmentId.IdClass.toIdConfig(countryCode: String, manualCaptureButtonDelayMs: Long): IdConfig? =
  if (idClass.isBlank()) null else IdConfig(idClass, countryCode, requiresBack, manualCaptureButtonDelayMs)

/** The government-ID step's state: the pages captured so far. */
sealed class GovernmentIdState {
  data class Capturing(val captured: Int) : GovernmentIdState()
  data object FinalizeWebRtc : GovernmentIdState()
}

/**
 * The government-ID capture step. Its screens are not part of this SDK fragment: the workflow
 * keeps the step's props as its rendering and the host sends the step's outputs.
 */
class GovernmentIdWorkflow @Inject constructor() :
  StatefulWorkflow<GovernmentIdWorkflow.Input, GovernmentIdState, GovernmentIdWorkflow.Output, Any>() {

  data class Localization(val countryCode: String, val texts: Map<String, String>, val overrides: List<String>?)

  data class Input(
    val sessionToken: String,
    val countryCode: String?,
    val enabledIdClasses: List<IdConfig>,
    val inquiryId: String,
    val fromStep: String,
    val fromStepName: String,
    val enableBackStep: Boolean,
    val enableCancelButton: Boolean,
    val enabledCaptureOptions: List<String>,
    val styles: StepStyle?,
    val localization: Localization,
    val imageCaptureCount: Int,
    val fieldKeyDocument: String?,
    val fieldKeyIdClass: String?,
    val manualCaptureButtonDelayMs: Long,
    val theme: Int?,
    val shouldSkipReviewScreen: Boolean,
    val videoCaptureConfig: VideoCaptureConfig,
    val assetConfig: NextStep.GovernmentId.AssetConfig,
    val hasAutoStartCamera: Boolean,
    val autoClassificationConfig: String?,
    val reviewCaptureButtonsAxis: String?,
    val pendingPageTextVerticalPosition: String?,
    val digitalIdConfig: String?,
    val staticCaptureTipsEnabled: Boolean,
    val designVersion: DesignVersion,
  )

  sealed class Output {
    data object Back : Output()
    data object Canceled : Output()
    data object Finished : Output()
    data class Error(val cause: InternalErrorInfo) : Output()
  }

  override fun initialState(props: Input, snapshot: Snapshot?): GovernmentIdState =
    GovernmentIdState.Capturing(captured = 0)

  override fun render(renderProps: Input, renderState: GovernmentIdState, context: RenderContext): Any =
    renderProps

  override fun snapshotState(state: GovernmentIdState): Snapshot? = null
}
