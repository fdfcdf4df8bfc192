/*
 * Selfie capture methods, each carrying a lowercase string value.
 */
package com.jalrador.sdk2.inquiry.tracking.model

enum class SelfieCaptureMethod(
    val value: String
) {
    MANUAL("manual"),
    AUTO("auto")
}
