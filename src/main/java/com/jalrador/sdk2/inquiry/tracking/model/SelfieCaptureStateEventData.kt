/*
 * Selfie capture state event: the state is required, while capture method, pose and "data" may be
 * null, with data defaulting to null.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class SelfieCaptureStateEventData(
    @Json(name = "state")
    val selfieCaptureState: SelfieCaptureState,
    @Json(name = "capture_method")
    val captureMethod: String?,
    @Json(name = "pose")
    val pose: String?,
    @Json(name = "data")
    val extraData: String? = null
)
