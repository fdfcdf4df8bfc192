package com.jalrador.sdk2.camera

import android.graphics.Rect
import android.view.View
import com.jalrador.sdk2.camera.analyzers.FrameAnalyzer
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformWhile

sealed class CameraState {
  data object Initializing : CameraState()
  data object RequiresPermissions : CameraState()
  data object Initialized : CameraState()
  data object Closed : CameraState()
}

class NoActiveRecordingError : IllegalStateException("No video is being recorded")
class RecordingTooLongError : IllegalStateException("The recording went past its maximum length")

data class CameraProperties(val cameraId: Int, val width: Int, val height: Int)

/** The device camera as the capture screens use it. */
interface CameraController {
  val previewView: View
  val cameraState: StateFlow<CameraState>
  val cameraProperties: CameraProperties

  fun prepare()
  fun setAnalyzerEnabled(enabled: Boolean)
  fun enableTorch(enabled: Boolean)
  fun focus()

  suspend fun takePicture(): Result<File>

  /** True when a new recording started, false when one was already running. */
  suspend fun startVideo(): Result<Boolean>

  suspend fun stopVideo(): Result<File>
}

/** The states up to and including Closed, then completion. */
fun Flow<CameraState>.completeWhenClosed(): Flow<CameraState> = transformWhile {
  emit(it)
  it != CameraState.Closed
}

/**
 * The camera frames of a government-ID capture: the side being captured, the auto-capture rules
 * and the analyzers a frame must pass, and the viewfinder rectangle on screen.
 */
class GovernmentIdFeed {
  var side: String? = null
    private set
  var rules: List<String> = emptyList()
    private set
  private var analyzers: List<FrameAnalyzer> = emptyList()
  var viewfinderRect: Rect? = null
  private val accepted = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

  fun applyRules(side: String?, rules: List<String>, analyzers: List<FrameAnalyzer>) {
    this.side = side
    this.rules = rules
    this.analyzers = analyzers
  }

  /** A preview frame (its luma plane); it is accepted when every analyzer accepts it. */
  fun onFrame(luma: ByteArray, width: Int, height: Int) {
    if (analyzers.all { it.analyze(luma, width, height) }) accepted.tryEmit(Unit)
  }

  suspend fun awaitAcceptedFrame() {
    accepted.first()
  }
}
