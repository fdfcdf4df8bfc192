package com.jalrador.sdk2.inquiry.tracking.model

/**
 * The different capture methods that are used to capture the images for a government id doc
 */
internal enum class GovIdCaptureMethod {
  /**
   * Serialized by constant name; renaming a constant changes the reported capture method.
   */
  MANUAL,
  AUTO,
  VIDEO_UPLOAD
}
