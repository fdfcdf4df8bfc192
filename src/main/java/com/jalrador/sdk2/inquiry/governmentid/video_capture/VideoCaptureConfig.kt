/*
 * Holds the government-ID step's video options: accepted file types, capture methods, a WebRTC
 * token and whether audio is recorded.
 */
package com.jalrador.sdk2.inquiry.governmentid.video_capture

import com.jalrador.sdk2.camera.video.VideoCaptureMethod

data class VideoCaptureConfig(
  val allowedFileTypes: List<String>,
  val allowedCaptureMethods: List<VideoCaptureMethod>,
  val webRtcJwt: String?,
  val audioEnabled: Boolean,
)
