/*
 * Moshi-serializable payload that pairs a selfie pose with its capture method, written under the
 * JSON keys "pose" and "capture_method".
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class SelfiePoseEventData(
    @Json(name = "pose") val poseType: SelfiePoseType,
    @Json(name = "capture_method") val captureMethod: SelfieCaptureMethod
)
