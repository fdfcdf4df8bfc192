/*
 * Runs the government-ID capture as a small state machine. RequestingPermission renders the
 * permission child, and a grant moves to Capturing with no pages. Each captured photo is appended
 * to Capturing's page list. Once the list holds one file per side, render starts a worker that
 * posts the pages to the inquiry API and ends the step with Finished or Error. Only the first
 * entry of enabledIdClasses is used. State is not snapshotted, so a restored workflow asks for the
 * permission again and loses its pages.
 */
package com.jalrador.sdk2.inquiry.governmentid

import com.jalrador.sdk2.inquiry.governmentid.Screen.CameraScreen.Side
import com.jalrador.sdk2.inquiry.governmentid.video_capture.VideoCaptureConfig
import com.jalrador.sdk2.inquiry.internal.network.InquiryApi
import com.jalrador.sdk2.inquiry.network.core.InternalErrorInfo
import com.jalrador.sdk2.inquiry.network.dto.NextStep
import com.jalrador.sdk2.inquiry.network.dto.ui.styling.StepStyle
import com.jalrador.sdk2.inquiry.permissions.Permission
import com.jalrador.sdk2.inquiry.permissions.PermissionRequestWorkflow
import com.squareup.workflow1.Snapshot
import com.squareup.workflow1.StatefulWorkflow
import com.squareup.workflow1.Worker
import com.squareup.workflow1.action
import com.squareup.workflow1.runningWorker
import java.io.File
import java.util.Base64
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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

/** The government-ID step's state: asking for the camera, then the pages captured so far. */
sealed class GovernmentIdState {
  data object RequestingPermission : GovernmentIdState()
  data class Capturing(val pages: List<File>) : GovernmentIdState()
  data object FinalizeWebRtc : GovernmentIdState()
}

/**
 * The government-ID capture step, for the first ID class the step accepts: asks for the camera
 * permission, shows the camera screen for each side the ID class needs (front, then back when it
 * requires one) and sends the captures to the inquiry API.
 */
class GovernmentIdWorkflow @Inject internal constructor(
  private val permissionRequestWorkflow: PermissionRequestWorkflow,
  private val api: InquiryApi,
) : StatefulWorkflow<GovernmentIdWorkflow.Input, GovernmentIdState, GovernmentIdWorkflow.Output, Any>() {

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

  /**
   * Every run begins by asking for the camera, even when a snapshot is passed.
   */
  override fun initialState(props: Input, snapshot: Snapshot?): GovernmentIdState =
    GovernmentIdState.RequestingPermission

  override fun render(renderProps: Input, renderState: GovernmentIdState, context: RenderContext): Any =
    when (renderState) {
      GovernmentIdState.RequestingPermission ->
        context.renderChild(permissionRequestWorkflow, Permission.Camera) { result ->
          action {
            // A denial ends the step with a permission error rather than asking again. A grant
            // starts capturing with an empty page list.
            if (result.granted) {
              state = GovernmentIdState.Capturing(emptyList())
            } else {
              setOutput(Output.Error(InternalErrorInfo.PermissionErrorInfo("The camera permission was denied")))
            }
          }
        }
      is GovernmentIdState.Capturing -> renderCameraScreen(renderProps, renderState, context)
      GovernmentIdState.FinalizeWebRtc -> renderProps
    }

  /** The camera screen for the next side; once every side is captured, the captures are sent. */
  private fun renderCameraScreen(
    props: Input,
    capturing: GovernmentIdState.Capturing,
    context: RenderContext,
  ): Screen.CameraScreen {
    // first() throws on an empty list, so the step needs at least one enabled ID class.
    val idClass = props.enabledIdClasses.first()
    // Front is always captured first. Back is added only for classes that require it, so the list
    // has one or two sides.
    val sides = if (idClass.requiresBack) listOf(Side.Front, Side.Back) else listOf(Side.Front)
    // Capture is complete when there is one page per side, e.g. two pages for a class that
    // requires a back.
    val captured = capturing.pages.size == sides.size
    if (captured) {
      // The worker is run only while all pages are present. Sides are paired with pages by
      // position, so the first photo is sent as the front and the second as the back. An Ok result
      // finishes the step, and a Failed result passes its cause on as Error.
      context.runningWorker(Worker.from { withContext(Dispatchers.IO) { submit(props, idClass, sides.zip(capturing.pages)) } }) { result ->
        action {
          setOutput(
            when (result) {
              is InquiryApi.Result.Ok -> Output.Finished
              is InquiryApi.Result.Failed -> Output.Error(result.cause)
            }
          )
        }
      }
    }
    // The side index is clamped to the last side, so once every side is captured the screen keeps
    // the last side instead of reading past the list. For example, with two pages and sides Front
    // and Back, min(2, 1) picks Back. Once captured, isEnabled is false and showFinalizeUi is true
    // while the upload runs. Camera errors are passed on as CameraErrorInfo built from the
    // throwable's text.
    return Screen.CameraScreen(
      captureSide = sides[minOf(capturing.pages.size, sides.size - 1)],
      overlay = Screen.CameraScreen.Overlay.IdCard,
      idClass = idClass.idClass,
      state = capturing,
      onImageCaptured = context.eventHandler { page: File -> state = GovernmentIdState.Capturing(capturing.pages + page) },
      onCameraError = context.eventHandler { error: Throwable ->
        setOutput(Output.Error(InternalErrorInfo.CameraErrorInfo(error.toString())))
      },
      back = context.eventHandler { setOutput(Output.Back) },
      close = context.eventHandler { setOutput(Output.Canceled) },
      isEnabled = !captured,
      showFinalizeUi = captured,
    )
  }

  /** Sends the captured sides (JPEG, base64) for the step to the inquiry API. */
  private fun submit(props: Input, idClass: IdConfig, pages: List<Pair<Side, File>>) = api.post(
    "/inquiries/${props.inquiryId}/government-id", props.sessionToken, mapOf(
      "from_step" to props.fromStep,
      "id_class" to idClass.idClass,
      "captures" to pages.map { (side, file) ->
        mapOf("side" to side.toParsedIdSideOrNone(), "image" to Base64.getEncoder().encodeToString(file.readBytes()))
      },
    )
  )

  /**
   * Nothing is saved, so the pages captured so far are not restored.
   */
  override fun snapshotState(state: GovernmentIdState): Snapshot? = null
}
