/*
 * Payload for a government ID button event, serialized by Moshi as button_type plus an optional
 * button_state.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class GovernmentIdButtonEventData(
  @Json(name = "button_type") val govIdCaptureButtonType: GovIdCaptureButtonType,
  @Json(name = "button_state") val buttonState: String?,
)
