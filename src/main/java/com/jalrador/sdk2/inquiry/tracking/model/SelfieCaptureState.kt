/*
 * Stages a selfie capture can report, from loading through submission or timeout.
 */
package com.jalrador.sdk2.inquiry.tracking.model

internal enum class SelfieCaptureState {
    LOADING,
    IDLE,
    COUNTDOWN_STARTED,
    TAKING_PHOTO,
    CAPTURED_PHOTO,
    SUBMITTING,
    RECORDING_TIMED_OUT
}
