package com.jalrador.sdk2.inquiry.internal

object InquiryArguments {
  /** The token without its "Bearer " prefix. */
  fun removeBearer(sessionToken: String): String = sessionToken.removePrefix("Bearer ")
}
