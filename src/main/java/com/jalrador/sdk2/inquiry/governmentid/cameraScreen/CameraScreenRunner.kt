/*
 * Drives the government ID camera screen by pushing each workflow rendering into the view
 * controller, camera controller and ID feed, and runs capture, recording-timeout and camera-state
 * coroutines in the lifecycle scope of the context's lifecycle owner. Construction notifies the
 * view controller, starts the camera-state listener and logs an idle state, and showRendering is
 * then called for every rendering. Fields kept across renderings (current capture job, latest
 * handlers, last rules id, timeout job) let repeated renderings skip work that is already running.
 * A local recording starts with a capture and ends through either a finalize rendering or the
 * timeout.
 */
@file:OptIn(com.squareup.workflow1.ui.WorkflowUiExperimentalApi::class)

package com.jalrador.sdk2.inquiry.governmentid.cameraScreen

import android.annotation.SuppressLint
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.squareup.workflow1.ui.LayoutRunner
import com.squareup.workflow1.ui.ViewEnvironment
import com.jalrador.sdk2.camera.CameraController
import com.jalrador.sdk2.camera.CameraState
import com.jalrador.sdk2.camera.GovernmentIdFeed
import com.jalrador.sdk2.camera.NoActiveRecordingError
import com.jalrador.sdk2.camera.RecordingTooLongError
import com.jalrador.sdk2.camera.analyzers.LightConditionAnalyzer
import com.jalrador.sdk2.camera.completeWhenClosed
import com.jalrador.sdk2.camera.feed.updateViewfinderRect
import com.jalrador.sdk2.camera.video.VideoCaptureMethod
import com.jalrador.sdk2.inquiry.governmentid.GovernmentIdState
import com.jalrador.sdk2.inquiry.governmentid.Screen
import com.jalrador.sdk2.inquiry.governmentid.getAsset
import com.jalrador.sdk2.inquiry.governmentid.idFrameAssetsFor
import com.jalrador.sdk2.inquiry.shared.requireLifecycleOwner
import com.jalrador.sdk2.inquiry.shared.systemUiController.updateSystemUiColor
import com.jalrador.sdk2.inquiry.shared.ui.addOneShotPreDrawListenerAndDiscardFrame
import com.jalrador.sdk2.inquiry.tracking.TrackingEventsLogger
import com.jalrador.sdk2.inquiry.tracking.model.GovIdCaptureButtonType
import com.jalrador.sdk2.inquiry.tracking.model.GovIdCaptureState
import com.jalrador.sdk2.inquiry.tracking.model.GovernmentIdButtonEventData
import com.jalrador.sdk2.inquiry.tracking.model.GovernmentIdStateEventData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Each rendering may come with new callbacks, so the runner keeps only the latest ones and reads
 * them when asynchronous work finishes.
 */
internal class CameraScreenRunner(
  private val context: Context,
  private val viewController: GovIdCaptureViewController,
  internal val cameraController: CameraController,
  internal val governmentIdFeed: GovernmentIdFeed,
  private val trackingEventsLogger: TrackingEventsLogger,
) : LayoutRunner<Screen.CameraScreen> {

  /**
   * Resolved once here and reapplied on every rendering, since each rendering may reset the system
   * UI color.
   */
  private val statusBarColor: Int
  /**
   * Job of the running shutter or auto capture, which isCaptureInProgress checks so that no second
   * capture starts while one is still active.
   */
  private var currentCaptureJob: Job? = null
  /**
   * The timeout coroutine reads this when it fires, so the error goes to the handler from the most
   * recent rendering, not to the one present when the timer started.
   */
  private var currentErrorHandler: ((Throwable) -> Unit)? = null
  /**
   * Null until the first rendering, so the first rendering always applies its rules.
   */
  private var lastAutoCaptureRulesId: Int? = null
  /**
   * Null before the first rendering, so a resume or camera-state event that comes earlier invokes
   * nothing.
   */
  private var permissionChangedHandler: (() -> Unit)? = null

  /**
   * Kept so that each new registration cancels the previous collector and only one runs at a time.
   */
  private var cameraStateListenerJob: Job? = null
  /**
   * Pending recording timeout, which the timer clears once its delay has passed if the field still
   * points at it.
   */
  private var maxRecordingLimitJob: Job? = null

  init {
    statusBarColor = ContextCompat.getColor(
      context,
      com.jalrador.sdk2.inquiry.shared.R.color.blackScreenStatusBarColor
    )

    viewController.onViewCreated()

    // On each resume the work is posted to the root view's queue, so it runs after the current
    // callback. It re-runs the permission check and restarts the camera-state collector, replacing
    // any earlier one.
    requireLifecycleOwner(context).lifecycle.addObserver(object : DefaultLifecycleObserver {
      override fun onResume(owner: LifecycleOwner) {
        viewController.root.post postRunnable@{
          permissionChangedHandler?.invoke()
          registerCameraStateListener()
        }
      }
    })

    // If the lifecycle is already resumed, addObserver replays onResume, so the posted
    // registration later cancels and replaces this one.
    registerCameraStateListener()
    trackingEventsLogger.logGovernmentIdStateEvent(
      GovernmentIdStateEventData(
        govIdCaptureState = GovIdCaptureState.IDLE,
        captureMethod = null
      )
    )
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun showRendering(
    rendering: Screen.CameraScreen,
    viewEnvironment: ViewEnvironment
  ) {
    val lifecycleOwner = requireLifecycleOwner(context)
    // prepare is called on every rendering, not only the first.
    cameraController.prepare()

    lifecycleOwner.lifecycleScope.apply {
      // The timer starts only if none is active, so repeated renderings during one WebRTC
      // recording keep the first deadline. For example, renderings every second with a 60000 ms
      // limit do not push the timeout back.
      if (rendering.getWebRtcCaptureInProgress() && maxRecordingLimitJob?.isActive != true) {
        setupMaxRecordingLimitJobIfNeeded(
          rendering = rendering,
          lifecycleOwner = this,
          maxRecordingLengthMs = rendering.maxRecordingLengthMs
        )
      }

      cameraController.setAnalyzerEnabled(rendering.enableAnalyzer)

      updateSystemUiColor(viewEnvironment, statusBarColor)

      // Rules are reapplied only when the id changes. For example, ids 3, 3, 4 apply rules twice,
      // for 3 and then for 4.
      if (lastAutoCaptureRulesId == null || lastAutoCaptureRulesId != rendering.autoCaptureRulesId) {
        governmentIdFeed.applyRules(
          rendering.captureSide.toParsedIdSideOrNone(),
          rendering.autoCaptureRules,
          listOf(LightConditionAnalyzer())
        )

        lastAutoCaptureRulesId = rendering.autoCaptureRulesId
      }

      currentErrorHandler = rendering.onCameraError
      permissionChangedHandler = rendering.checkPermissions

      // The capture button becomes Disabled when the rendering says Enabled but isEnabled is
      // false. Every other state is passed through unchanged.
      viewController.bind(
        message = rendering.message,
        disclaimer = rendering.disclaimer,
        title = rendering.title,
        hint = rendering.hintText,
        captureButtonStyle =
        if (rendering.captureButtonState == Screen.CameraScreen.ManualCapture.Enabled &&
          !rendering.isEnabled
        ) {
          Screen.CameraScreen.ManualCapture.Disabled
        } else {
          rendering.captureButtonState
        },
        side = rendering.captureSide,
        overlay = rendering.overlay,
        assets = context.idFrameAssetsFor(rendering.overlay, rendering.captureSide),
        samplePhoto = rendering.assetConfig?.let {
          getAsset(
            assetConfig = it,
            idClass = rendering.idClass,
            side = rendering.captureSide
          )
        },
        showOnlyLogo = rendering.getWaitingOnWebRtcSetup(),
        showOnlySpinner = rendering.showFinalizeUi,
        navigationState = rendering.navigationState,
        captureTips = rendering.captureTips,
        assetConfig = rendering.assetConfig,
        playSideTransition = rendering.playSideTransition,
        onBack = rendering.back,
        onClose = rendering.close,
        onFlashButtonClicked = { enableFlash ->
          trackingEventsLogger.logGovernmentIdButtonClickEvent(
            GovernmentIdButtonEventData(GovIdCaptureButtonType.FLASH, enableFlash.toString())
          )
          cameraController.enableTorch(enableFlash)
        },
        onShutterButtonClicked = {
          val isCaptureInProgress = isCaptureInProgress()
          trackingEventsLogger.logGovernmentIdButtonClickEvent(
            GovernmentIdButtonEventData(
              GovIdCaptureButtonType.SHUTTER,
              isCaptureInProgress.toString()
            )
          )

          if (!isCaptureInProgress) {
            // A tap while a capture job is active is only logged, with "true" as its value.
            // Otherwise the tap starts the local recording, notifies the rendering and launches
            // the shutter capture.
            startLocalVideoCaptureIfNeeded(rendering, rendering.maxRecordingLengthMs)
            rendering.manualCaptureClicked()
            currentCaptureJob = launch(Dispatchers.Main) {
              shutterCapture(rendering, this@CameraScreenRunner)
            }
          }
        },
        onPreviewViewClicked = {
          cameraController.focus()
        },
        styles = rendering.styles
      )

      // Tapping the preview itself also triggers focus, in addition to the onPreviewViewClicked
      // callback given to the view controller.
      cameraController.previewView.setOnClickListener {
        cameraController.focus()
      }

      // Renderings that arrive while auto capture is running see an active job and do not start
      // another capture or recording.
      if (rendering.autoCapturing && !isCaptureInProgress()) {
        startLocalVideoCaptureIfNeeded(rendering, rendering.maxRecordingLengthMs)
        currentCaptureJob = launch(Dispatchers.Main) {
          autoCapture(rendering, this@CameraScreenRunner)
        }
      }

      // Runs once before the next draw of the preview, after layout, so the viewfinder rect uses
      // the laid-out bounds.
      cameraController.previewView.addOneShotPreDrawListenerAndDiscardFrame {
        updateViewfinderRect(
          governmentIdFeed,
          cameraController,
          viewController.pointOfInterestView
        )
      }

      // Stop the timeout job when system (Web RTC or local video) is finalizing
      if (rendering.state is GovernmentIdState.FinalizeWebRtc || rendering.finalizeLocalVideo) {
        maxRecordingLimitJob?.cancel()
      }

      // The error event is logged before the type check, so a NoActiveRecordingError is still
      // logged even though no handler is called for it.
      if (rendering.finalizeLocalVideo) {
        launch(Dispatchers.Main) {
          val result = cameraController.stopVideo()

          result.onSuccess { file ->
            rendering.onLocalVideoFinalized.invoke(file, cameraController.cameraProperties)
            trackingEventsLogger.logVideoStopEvent("government-id", rendering.videoCaptureMethod.toString())
          }

          result.onFailure {
            trackingEventsLogger.logVideoErrorEvent("government-id", rendering.videoCaptureMethod.toString(), it.stackTraceToString())

            when (it) {
              is NoActiveRecordingError -> {
                // Swallow error intentionally
              }
              else -> {
                rendering.onCameraError.invoke(it)
              }
            }
          }
        }
      }
    }
  }

  /**
   * Only the Upload method records locally, so other methods return without doing anything. The
   * timeout is armed only when startVideo succeeds with true, but the start event is logged on any
   * success.
   */
  private fun startLocalVideoCaptureIfNeeded(rendering: Screen.CameraScreen, maxRecordingLengthMs: Long) {
    if (rendering.videoCaptureMethod == VideoCaptureMethod.Upload) {
      val lifecycleOwner = requireLifecycleOwner(context)
      lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
        val result = cameraController.startVideo()

        result.onSuccess {
          if (it) {
            setupMaxRecordingLimitJobIfNeeded(
              rendering = rendering,
              lifecycleOwner = lifecycleOwner.lifecycleScope,
              maxRecordingLengthMs = maxRecordingLengthMs
            )
          }

          trackingEventsLogger.logVideoStartEvent("government-id", rendering.videoCaptureMethod.toString())
        }

        result.onFailure {
          trackingEventsLogger.logVideoErrorEvent("government-id", rendering.videoCaptureMethod.toString(), it.stackTraceToString())
        }
      }
    }
  }

  /**
   * The earlier timer is cancelled first, so at most one timer is pending.
   */
  private fun setupMaxRecordingLimitJobIfNeeded(
    rendering: Screen.CameraScreen,
    lifecycleOwner: LifecycleCoroutineScope,
    maxRecordingLengthMs: Long
  ) {
    maxRecordingLimitJob?.cancel()
    // Runs on Dispatchers.IO, and every check below happens after the full delay.
    maxRecordingLimitJob = lifecycleOwner.launch(Dispatchers.IO) {
      // Time out the recording once the maximum length has passed
      delay(maxRecordingLengthMs)
      // The reference is cleared once the delay has passed, if it still points at this timer, so a
      // later cancel from showRendering no longer reaches this finished timer.
      if (this@CameraScreenRunner.maxRecordingLimitJob === coroutineContext[Job]) {
        this@CameraScreenRunner.maxRecordingLimitJob = null
      }

      // If the camera is already closed, the timeout does nothing: no video is stopped, no event
      // is logged and no error is reported.
      when (cameraController.cameraState.value) {
        is CameraState.Closed -> {
          // Camera has already been closed, don't handle timeout
        }
        else -> {
          if (rendering.videoCaptureMethod == VideoCaptureMethod.Upload) {
            // A timed-out Upload recording is stopped and its file deleted rather than handed on.
            // WebRTC captures skip this step and only log and report the error.
            val result = cameraController.stopVideo()

            result.onSuccess { file ->
              file.delete()
              trackingEventsLogger.logVideoStopEvent("government-id", rendering.videoCaptureMethod.toString())
            }

            result.onFailure {
              trackingEventsLogger.logVideoErrorEvent("government-id", rendering.videoCaptureMethod.toString(), it.stackTraceToString())
            }
          }

          trackingEventsLogger.logGovernmentIdStateEvent(
            GovernmentIdStateEventData(
              govIdCaptureState = GovIdCaptureState.RECORDING_TIMED_OUT,
              captureMethod = null
            )
          )
          currentErrorHandler?.invoke(RecordingTooLongError())
        }
      }
    }
  }

  /**
   * Both RequiresPermissions and Initialized post the same permission check, and any other state
   * is ignored.
   */
  private class CameraStateCollector(private val cameraScreenRunner: CameraScreenRunner) : FlowCollector<CameraState> {
    override suspend fun emit(value: CameraState) {
      when (value) {
        CameraState.RequiresPermissions -> {
          cameraScreenRunner.viewController.root.post {
            // The check runs only while the window has focus. Without focus it is skipped, and the
            // resume observer runs it again later.
            if (cameraScreenRunner.viewController.root.hasWindowFocus()) {
              cameraScreenRunner.permissionChangedHandler?.invoke()
            }
          }
        }
        CameraState.Initialized -> {
          cameraScreenRunner.viewController.root.post {
            if (cameraScreenRunner.viewController.root.hasWindowFocus()) {
              cameraScreenRunner.permissionChangedHandler?.invoke()
            }
          }
        }
        else -> {}
      }
    }
  }

  /**
   * The collector runs in the lifecycle scope, and each call first cancels the previous collector
   * job.
   */
  private fun registerCameraStateListener() {
    cameraStateListenerJob?.cancel()
    val lifecycleOwner = requireLifecycleOwner(context)

    cameraStateListenerJob =
      lifecycleOwner
        .lifecycleScope
        .launch {
          cameraController
            .cameraState
            .completeWhenClosed()
            .collect(CameraStateCollector(this@CameraScreenRunner))
        }
  }

  private fun isCaptureInProgress(): Boolean {
    // The field is read into a local once, so the null check and the isActive check refer to the
    // same job.
    val captureJob = currentCaptureJob
    return captureJob != null && captureJob.isActive
  }
}
