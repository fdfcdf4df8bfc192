package com.jalrador.sdk2.inquiry.shared.inquiry_session

import java.io.Serializable

/** Session settings: how often the inquiry is polled for its next state. */
data class InquirySessionConfig(val pollingIntervalMs: Long) : Serializable {
  companion object {
    val Default = InquirySessionConfig(pollingIntervalMs = 1000L)
  }
}
