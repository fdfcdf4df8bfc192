/*
 * Defines the event kinds the tracking logger can serialize. Each kind is a data class holding an
 * id, an optional payload and a creation time. The generateAdapter flag asks Moshi's code
 * generator for a separate adapter per class, and the Json annotation writes createdAt under
 * created_at while id and data keep their property names. The logger fills these classes with a
 * random UUID and the current instant, then serializes them by runtime class.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * An event the SDK tracks. Each subclass is written by its generated-style adapter
 * (TrackingEvent_<Name>JsonAdapter) as {"id", "data", "created_at"}.
 */
internal sealed class TrackingEvent {
  /**
   * Both values are plain strings, and nothing here checks their format.
   */
  abstract val id: String
  abstract val createdAt: String

  /**
   * The first three kinds take a TrackingEventData payload; the video kinds below take
   * VideoTrackingEventData, whose keys are stepName, videoCaptureMethod and errorMsg.
   */
  @JsonClass(generateAdapter = true)
  data class InquiryBackgroundEvent(
    override val id: String,
    val data: TrackingEventData?,
    @Json(name = "created_at") override val createdAt: String,
  ) : TrackingEvent()

  @JsonClass(generateAdapter = true)
  data class InquiryForegroundEvent(
    override val id: String,
    val data: TrackingEventData?,
    @Json(name = "created_at") override val createdAt: String,
  ) : TrackingEvent()

  @JsonClass(generateAdapter = true)
  data class PageViewTrackingEvent(
    override val id: String,
    val data: TrackingEventData?,
    @Json(name = "created_at") override val createdAt: String,
  ) : TrackingEvent()

  /**
   * The payload is nullable in the type, though the logger always passes one.
   */
  @JsonClass(generateAdapter = true)
  data class InquiryVideoStartEvent(
    override val id: String,
    val data: VideoTrackingEventData?,
    @Json(name = "created_at") override val createdAt: String,
  ) : TrackingEvent()

  @JsonClass(generateAdapter = true)
  data class InquiryVideoStopEvent(
    override val id: String,
    val data: VideoTrackingEventData?,
    @Json(name = "created_at") override val createdAt: String,
  ) : TrackingEvent()

  @JsonClass(generateAdapter = true)
  data class InquiryVideoStopRequestEvent(
    override val id: String,
    val data: VideoTrackingEventData?,
    @Json(name = "created_at") override val createdAt: String,
  ) : TrackingEvent()

  @JsonClass(generateAdapter = true)
  data class InquiryVideoIceCompleteEvent(
    override val id: String,
    val data: VideoTrackingEventData?,
    @Json(name = "created_at") override val createdAt: String,
  ) : TrackingEvent()

  @JsonClass(generateAdapter = true)
  data class InquiryVideoErrorEvent(
    override val id: String,
    val data: VideoTrackingEventData?,
    @Json(name = "created_at") override val createdAt: String,
  ) : TrackingEvent()
}
