/*
 * Holds the optional details of a video tracking event, where only stepName has no default and
 * must be passed.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class VideoTrackingEventData(
    val stepName: String?,
    val videoCaptureMethod: String?=null,
    val errorMsg: String?=null,
)
