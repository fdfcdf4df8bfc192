package com.jalrador.sdk2.inquiry.tracking.model

/**
 * The state of the gov ID capture screen.
 */
internal enum class GovIdCaptureState {
  /**
   * Set in the following scenarios:
   * - Screen begins loading
   * - Screen is reloading
   */
  LOADING,

  /**
   * Set when the camera is ready and not recording or performing another action.
   */
  IDLE,

  /**
   * Set when the photo capture process is in progress.
   */
  TAKING_PHOTO,

  /**
   * Set when the confirmation dialog is shown to give users the option to retake the photo
   */
  CONFIRMING,

  /**
   * Set when files are uploading.
   */
  SUBMITTING,

  /*
   * Set when user needs to confirm and submits their captured photo
   */
  CAPTURED_PHOTO,

  /**
   * Set when a video has timed out
   */
  RECORDING_TIMED_OUT,
}
