/*
 * Maps the API's selfie-step enums and localizations to the selfie workflow's own types, and
 * defines that workflow's input, outputs and state. The workflow starts with no captured poses and
 * keeps no snapshot. Its render neither changes the state nor emits an Output.
 */
package com.jalrador.sdk2.inquiry.selfie

import com.jalrador.sdk2.inquiry.network.core.InternalErrorInfo
import com.jalrador.sdk2.inquiry.network.dto.NextStep
import com.jalrador.sdk2.inquiry.network.dto.ui.styling.StepStyle
import com.jalrador.sdk2.inquiry.selfie.video_capture.VideoCaptureConfig
import com.squareup.workflow1.Snapshot
import com.squareup.workflow1.StatefulWorkflow
import javax.inject.Inject

/**
 * Carried to the workflow in Input.designVersion.
 */
enum class DesignVersion { V0, V1 }

object Selfie {
  enum class SelfieType { CenterOnly, ProfileAndCenter, ConfigurablePoses }

  /**
   * Each pose is a single object, so poses compare by identity.
   */
  sealed class Pose {
    data object Center : Pose()
    data object Left : Pose()
    data object Right : Pose()
  }
}

/**
 * The when is exhaustive, so a new CaptureMethod constant will not compile until it is mapped
 * here.
 */
fun NextStep.Selfie.CaptureMethod.to(): Selfie.SelfieType = when (this) {
  NextStep.Selfie.CaptureMethod.ONLY_CENTER -> Selfie.SelfieType.CenterOnly
  NextStep.Selfie.CaptureMethod.PROFILE_AND_CENTER -> Selfie.SelfieType.ProfileAndCenter
  NextStep.Selfie.CaptureMethod.CONFIGURABLE_POSES -> Selfie.SelfieType.ConfigurablePoses
}

/**
 * The when is exhaustive, so a new API pose will not compile until it is mapped here.
 */
fun NextStep.Selfie.Pose.to(): Selfie.Pose = when (this) {
  NextStep.Selfie.Pose.CENTER -> Selfie.Pose.Center
  NextStep.Selfie.Pose.LEFT -> Selfie.Pose.Left
  NextStep.Selfie.Pose.RIGHT -> Selfie.Pose.Right
}

/** The step's texts; the profile-pose texts are left out when only the center is captured. */
internal fun NextStep.Selfie.Localizations.to(centerOnly: Boolean): SelfieWorkflow.Localization =
  SelfieWorkflow.Localization(
    if (centerOnly) texts.filterKeys { !it.startsWith("profile") } else texts
  )

/** The selfie state: the poses captured so far. */
data class SelfieState(val captured: List<Selfie.Pose>)

/**
 * The selfie capture step. Its screens are not part of this SDK fragment: the workflow keeps the
 * step's props as its rendering and the host sends the step's outputs.
 */
internal class SelfieWorkflow @Inject constructor() :
  StatefulWorkflow<SelfieWorkflow.Input, SelfieState, SelfieWorkflow.Output, Any>() {

  // Built by Localizations.to(centerOnly), which may have had the profile texts removed.
  data class Localization(val texts: Map<String, String>)

  // The step's settings, gathered from the API step, session and styling. Optional values are
  // nullable. For example, poses, poseConfigs and fileUploadUrl may be null.
  data class Input(
    val sessionToken: String,
    val inquiryId: String,
    val stepName: String,
    val fromStep: String,
    val backStepEnabled: Boolean,
    val cancelButtonEnabled: Boolean,
    val fieldKeySelfie: String?,
    val requireStrictSelfieCapture: Boolean,
    val skipPromptPage: Boolean,
    val localization: Localization,
    val selfieType: Selfie.SelfieType,
    val poses: List<Selfie.Pose>?,
    val cameraPermissionsTitle: String?,
    val cameraPermissionsPrompt: String?,
    val cameraPermissionsAllowButtonText: String?,
    val cameraPermissionsCancelButtonText: String?,
    val microphonePermissionsTitle: String?,
    val microphonePermissionsPrompt: String?,
    val microphonePermissionsBtnContinue: String?,
    val microphonePermissionsBtnCancel: String?,
    val styles: StepStyle?,
    val assetConfig: NextStep.Selfie.AssetConfig,
    val videoCaptureConfig: VideoCaptureConfig,
    val pendingPageTextVerticalPosition: String?,
    val poseConfigs: List<String>?,
    val designVersion: DesignVersion,
    val fileUploadUrl: String?,
  )

  // The ways the step can end: going back, canceling, finishing, or failing with an
  // InternalErrorInfo.
  sealed class Output {
    data object Back : Output()
    data object Canceled : Output()
    data object Finished : Output()
    data class Error(val cause: InternalErrorInfo) : Output()
  }

  // The snapshot is ignored, so the state starts empty even after a restore.
  override fun initialState(props: Input, snapshot: Snapshot?): SelfieState = SelfieState(emptyList())

  // The rendering is the current Input, so each new Input is rendered as is.
  override fun render(renderProps: Input, renderState: SelfieState, context: RenderContext): Any = renderProps

  override fun snapshotState(state: SelfieState): Snapshot? = null
}
