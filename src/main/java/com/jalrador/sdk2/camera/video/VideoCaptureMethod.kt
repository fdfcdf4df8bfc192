package com.jalrador.sdk2.camera.video

/** How a step's video is captured: streamed while recording, or recorded and uploaded. */
enum class VideoCaptureMethod { Stream, Upload }
