package com.jalrador.sdk2.inquiry.shared

/** Inquiries created while the API was unreachable carry this id prefix. */
internal const val FALLBACK_INQUIRY_ID_PREFIX = "inq_fallback_"

internal fun String.isFallbackInquiryId(): Boolean = startsWith(FALLBACK_INQUIRY_ID_PREFIX)
