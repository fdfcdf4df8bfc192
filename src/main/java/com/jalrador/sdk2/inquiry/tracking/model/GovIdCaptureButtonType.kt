package com.jalrador.sdk2.inquiry.tracking.model

/** Button types that users can interact with on the government ID screen. */
internal enum class GovIdCaptureButtonType {
  /**
   * Moshi writes these by constant name, so renaming one changes the tracked value.
   */
  SHUTTER, FLASH, RETAKE_PHOTO, CONTINUE
}
