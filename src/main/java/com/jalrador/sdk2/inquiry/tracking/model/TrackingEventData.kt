/*
 * Moshi-serializable pair of optional page and step names, where either may be null.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class TrackingEventData(
    val pageName: String?,
    val stepName: String?
)
