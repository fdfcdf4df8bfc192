package com.jalrador.sdk2.inquiry.governmentid.cameraScreen

import com.jalrador.sdk2.inquiry.governmentid.Screen

/** Takes one photo and hands it (or the failure) to the screen. */
internal suspend fun shutterCapture(rendering: Screen.CameraScreen, runner: CameraScreenRunner) {
  runner.cameraController.takePicture()
    .onSuccess { rendering.onImageCaptured(it) }
    .onFailure { rendering.onCameraError(it) }
}

/** Waits for a frame the ID feed accepts, then takes the photo. */
internal suspend fun autoCapture(rendering: Screen.CameraScreen, runner: CameraScreenRunner) {
  runner.governmentIdFeed.awaitAcceptedFrame()
  shutterCapture(rendering, runner)
}
