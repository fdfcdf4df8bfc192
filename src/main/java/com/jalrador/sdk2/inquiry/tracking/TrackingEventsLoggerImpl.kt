/*
 * Turns each logging call into a named JSON entry and appends it to the shared cache under this
 * logger's inquiry id. Video calls first build a TrackingEvent with a fresh random id and the
 * current time, while permission and government id calls serialize the caller's data object as it
 * is. Every path ends in log, which drops the event while tracking is disabled. Otherwise it
 * stamps the event with the session token current at that moment, so setIsEnabled and
 * setSessionToken must run before any event that should be kept.
 */
package com.jalrador.sdk2.inquiry.tracking

import android.content.Context
import com.jalrador.sdk2.inquiry.tracking.model.GovernmentIdButtonEventData
import com.jalrador.sdk2.inquiry.tracking.model.GovernmentIdStateEventData
import com.jalrador.sdk2.inquiry.tracking.model.PermissionTrackingEventData
import com.jalrador.sdk2.inquiry.tracking.model.TrackingEvent
import com.jalrador.sdk2.inquiry.tracking.model.VideoTrackingEventData
import com.squareup.moshi.Moshi
import java.time.Instant
import java.util.UUID

/**
 * Writes each event to JSON with its Moshi adapter and keeps it in [cache] under [inquiryId].
 * Nothing is kept until tracking is enabled (by the feature flag, once the session exists).
 */
internal class TrackingEventsLoggerImpl(
  private val context: Context,
  private val cache: TrackingEventsCache,
  private val moshi: Moshi,
  private val inquiryId: String,
) : TrackingEventsLogger {
  /**
   * Volatile, so a flag or token set on one thread is seen by logging calls on another. The two
   * are read separately, so an event may see a new flag together with an old token.
   */
  @Volatile private var isEnabled = false
  /**
   * Null until setSessionToken runs, so entries logged before then keep a null token; later
   * changes do not rewrite entries already cached.
   */
  @Volatile private var sessionToken: String? = null

  override fun setIsEnabled(isEnabled: Boolean) {
    this.isEnabled = isEnabled
  }

  override fun setSessionToken(sessionToken: String) {
    this.sessionToken = sessionToken
  }

  override fun logPermissionEvent(data: PermissionTrackingEventData) =
    log("permission", PermissionTrackingEventData::class.java, data)

  override fun logGovernmentIdStateEvent(data: GovernmentIdStateEventData) =
    log("government_id_state", GovernmentIdStateEventData::class.java, data)

  override fun logGovernmentIdButtonClickEvent(data: GovernmentIdButtonEventData) =
    log("government_id_button", GovernmentIdButtonEventData::class.java, data)

  /**
   * Start, stop and error events share one shape: a fresh id, the step and capture method, and the
   * current time. Only the error event adds errorMsg.
   */
  override fun logVideoStartEvent(stepName: String, videoCaptureMethod: String) = logEvent(
    "inquiry_video_start",
    TrackingEvent.InquiryVideoStartEvent(newId(), VideoTrackingEventData(stepName, videoCaptureMethod), now())
  )

  override fun logVideoStopEvent(stepName: String, videoCaptureMethod: String) = logEvent(
    "inquiry_video_stop",
    TrackingEvent.InquiryVideoStopEvent(newId(), VideoTrackingEventData(stepName, videoCaptureMethod), now())
  )

  override fun logVideoErrorEvent(stepName: String, videoCaptureMethod: String, errorMsg: String) =
    logEvent(
      "inquiry_video_error",
      TrackingEvent.InquiryVideoErrorEvent(
        newId(), VideoTrackingEventData(stepName, videoCaptureMethod, errorMsg), now()
      )
    )

  /**
   * Passes the event's runtime class, for example InquiryVideoStartEvent rather than
   * TrackingEvent, so Moshi picks the subclass adapter that writes id, data and created_at.
   */
  private fun logEvent(name: String, event: TrackingEvent) = log(name, event.javaClass, event)

  private fun <T> log(name: String, type: Class<T>, payload: T) {
    // The check comes before serialization, so disabled tracking does no JSON work.
    if (!isEnabled) return
    // The token is read at log time, so each entry keeps whichever token was set when it was
    // logged.
    cache.add(inquiryId, TrackingEventsCache.Entry(name, moshi.adapter(type).toJson(payload), sessionToken))
  }

  /**
   * A random UUID in its 36-character text form, so two events practically never share an id.
   */
  private fun newId() = UUID.randomUUID().toString()

  /**
   * ISO-8601 UTC text from Instant.toString, ending in Z, which becomes the event's created_at.
   */
  private fun now() = Instant.now().toString()
}
