/*
 * Describes the government-ID capture screen as one rendering class. Its callbacks are how the
 * view reports captures, camera errors and navigation back to the workflow, and its side, overlay
 * and ID class decide which frame is drawn. Most fields have defaults, so a workflow sets only
 * what it uses. Helpers outside the class turn an overlay and a side into frame assets, and pull a
 * sample photo URL for an ID class and side out of the asset config's JSON text.
 */
package com.jalrador.sdk2.inquiry.governmentid

import android.content.Context
import com.jalrador.sdk2.camera.CameraProperties
import com.jalrador.sdk2.camera.video.VideoCaptureMethod
import com.jalrador.sdk2.inquiry.network.dto.NextStep
import com.jalrador.sdk2.inquiry.network.dto.ui.styling.StepStyle
import com.jalrador.sdk2.inquiry.shared.navigation.NavigationStateManager
import java.io.File

/** The government-ID step's screens. */
sealed class Screen {
  /** The capture screen: camera preview, frame for the ID, shutter, flash, and the step's texts. */
  class CameraScreen(
    val captureSide: Side,
    val overlay: Overlay,
    val idClass: String,
    val state: GovernmentIdState,
    val onImageCaptured: (File) -> Unit,
    val onCameraError: (Throwable) -> Unit,
    val checkPermissions: () -> Unit = {},
    val manualCaptureClicked: () -> Unit = {},
    val back: () -> Unit = {},
    val close: () -> Unit = {},
    val title: String? = null,
    val message: String? = null,
    val disclaimer: String? = null,
    val hintText: String? = null,
    val captureButtonState: ManualCapture = ManualCapture.Enabled,
    val isEnabled: Boolean = true,
    val autoCapturing: Boolean = false,
    val autoCaptureRules: List<String> = emptyList(),
    val autoCaptureRulesId: Int = 0,
    val enableAnalyzer: Boolean = true,
    val assetConfig: NextStep.GovernmentId.AssetConfig? = null,
    val captureTips: List<String> = emptyList(),
    val navigationState: NavigationStateManager.State? = null,
    val playSideTransition: Boolean = false,
    val showFinalizeUi: Boolean = false,
    val styles: StepStyle? = null,
    val videoCaptureMethod: VideoCaptureMethod? = null,
    val webRtcState: WebRtcState = WebRtcState.None,
    val maxRecordingLengthMs: Long = 60_000L,
    val finalizeLocalVideo: Boolean = false,
    val onLocalVideoFinalized: (File, CameraProperties) -> Unit = { _, _ -> },
  ) : Screen() {
    enum class Side {
      Front, Back;

      /** The side as the ID feed names it. */
      fun toParsedIdSideOrNone(): String = name.lowercase()
    }

    // Width over height of the frame drawn around the document. The view divides by this ratio to
    // get the frame's height, so the passport frame is taller than the ID card frame at the same
    // width.
    enum class Overlay(val aspectRatio: Float) { IdCard(1.586f), Passport(1.42f) }

    enum class ManualCapture { Enabled, Disabled, Hidden }

    enum class WebRtcState { None, Connecting, Recording }

    // Two readings of webRtcState: Recording means capture is under way, and Connecting means
    // setup is still pending. None counts as neither.
    fun getWebRtcCaptureInProgress(): Boolean = webRtcState == WebRtcState.Recording

    fun getWaitingOnWebRtcSetup(): Boolean = webRtcState == WebRtcState.Connecting
  }
}

/** How the ID frame is drawn: its shape and which side it asks for. */
data class IdFrameAssets(val aspectRatio: Float, val side: Screen.CameraScreen.Side)

/**
 * The Context receiver is not used here. The assets depend only on the overlay's ratio and the
 * side.
 */
fun Context.idFrameAssetsFor(overlay: Screen.CameraScreen.Overlay, side: Screen.CameraScreen.Side): IdFrameAssets =
  IdFrameAssets(overlay.aspectRatio, side)

/** The sample photo the asset config names for this ID class and side ("<class>_<side>": url). */
fun getAsset(assetConfig: NextStep.GovernmentId.AssetConfig, idClass: String, side: Screen.CameraScreen.Side): String? =
  assetConfig.json?.let { json ->
    Regex("\"${Regex.escape(idClass)}_${side.toParsedIdSideOrNone()}\"\\s*:\\s*\"([^\"]*)\"").find(json)?.groupValues?.get(1)
  }
