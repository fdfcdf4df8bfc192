package com.jalrador.sdk2.inquiry.tracking.model

/** Button types that users can interact with on the selfie screen. */
internal enum class SelfieCaptureButtonType {
  SHUTTER, RETAKE_PHOTO, CONTINUE
}
