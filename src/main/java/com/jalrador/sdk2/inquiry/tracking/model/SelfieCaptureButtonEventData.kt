/*
 * Button tracking event with a required button type under "button_type" and an optional state
 * under "button_state".
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class SelfieCaptureButtonEventData(
    @Json(name = "button_type")
    val selfieCaptureButtonType: SelfieCaptureButtonType,
    @Json(name = "button_state")
    val buttonState: String?
)
