/*
 * Payload for a government ID capture state event, serialized by Moshi as state, an optional
 * capture_method and an optional data string.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class GovernmentIdStateEventData(
  @Json(name = "state") val govIdCaptureState: GovIdCaptureState,
  @Json(name = "capture_method") val captureMethod: GovIdCaptureMethod?,
  @Json(name = "data") val extraData: String? = null,
)
