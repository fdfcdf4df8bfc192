/*
 * Permission tracking event that Moshi serializes as a JSON object with string "type" and "action"
 * fields.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class PermissionTrackingEventData(
    @Json(name = "type")
    val component: String,
    @Json(name = "action")
    val action: String
)
