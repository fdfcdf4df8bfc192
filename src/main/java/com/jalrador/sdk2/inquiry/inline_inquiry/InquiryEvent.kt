package com.jalrador.sdk2.inquiry.inline_inquiry

/** Events an inquiry reports to the host app. */
sealed class InquiryEvent {
  data class StartEvent(val inquiryId: String, val sessionToken: String) : InquiryEvent()
}
