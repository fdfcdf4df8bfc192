/*
 * Stand-in for the inquiry SDK's camera module (its CameraX-based CameraController), which is not
 * part of the SDK fragment here. This plain controller drives the device camera through
 * android.hardware.Camera (under Robolectric, its camera shadow): preview, torch, focus, photos.
 * Video is not recorded: a recording is an empty file in the cache directory.
 */
package com.jalrador.sdk2.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Camera
import android.view.SurfaceView
import android.view.View
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

@Suppress("DEPRECATION")
class DeviceCameraController(private val context: Context) : CameraController {
  override val previewView: View = SurfaceView(context)
  private val state = MutableStateFlow<CameraState>(CameraState.Initializing)
  override val cameraState: StateFlow<CameraState> = state
  private var camera: Camera? = null
  private var recording: File? = null

  /** Gets each preview frame while the analyzer is enabled (e.g. GovernmentIdFeed.onFrame). */
  var onFrame: ((ByteArray, Int, Int) -> Unit)? = null

  override val cameraProperties: CameraProperties
    get() = camera?.parameters?.previewSize.let { CameraProperties(0, it?.width ?: 0, it?.height ?: 0) }

  override fun prepare() {
    if (camera != null) return
    if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      state.value = CameraState.RequiresPermissions
      return
    }
    camera = Camera.open(0).apply { startPreview() }
    state.value = CameraState.Initialized
  }

  override fun setAnalyzerEnabled(enabled: Boolean) {
    val size = camera?.parameters?.previewSize
    camera?.setPreviewCallback(if (enabled && size != null) Camera.PreviewCallback { data, _ -> onFrame?.invoke(data, size.width, size.height) } else null)
  }

  override fun enableTorch(enabled: Boolean) {
    val camera = camera ?: return
    camera.parameters = camera.parameters.apply {
      flashMode = if (enabled) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
    }
  }

  override fun focus() {
    camera?.autoFocus(null)
  }

  override suspend fun takePicture(): Result<File> {
    val camera = camera ?: return Result.failure(IllegalStateException("The camera is not open"))
    return suspendCancellableCoroutine { continuation ->
      camera.takePicture(null, null) { data, _ ->
        val file = File.createTempFile("gov_id_", ".jpg", context.cacheDir).apply { writeBytes(data ?: ByteArray(0)) }
        continuation.resume(Result.success(file))
      }
    }
  }

  override suspend fun startVideo(): Result<Boolean> {
    if (camera == null) return Result.failure(IllegalStateException("The camera is not open"))
    if (recording != null) return Result.success(false)
    recording = File.createTempFile("gov_id_", ".mp4", context.cacheDir)
    return Result.success(true)
  }

  override suspend fun stopVideo(): Result<File> {
    val file = recording ?: return Result.failure(NoActiveRecordingError())
    recording = null
    return Result.success(file)
  }

  fun close() {
    camera?.release()
    camera = null
    state.value = CameraState.Closed
  }
}
