/*
 * Declares the calls that turn an inquiry's permission, government id and video activity into
 * tracking events, plus two setters that gate and tag them. In TrackingEventsLoggerImpl, events
 * logged before setIsEnabled(true) are dropped, and each kept event carries the token last passed
 * to setSessionToken.
 */
package com.jalrador.sdk2.inquiry.tracking

import com.jalrador.sdk2.inquiry.tracking.model.GovernmentIdButtonEventData
import com.jalrador.sdk2.inquiry.tracking.model.GovernmentIdStateEventData
import com.jalrador.sdk2.inquiry.tracking.model.PermissionTrackingEventData

/** Records the SDK's tracking events for one inquiry. */
internal interface TrackingEventsLogger {
  fun setIsEnabled(isEnabled: Boolean)

  fun setSessionToken(sessionToken: String)

  fun logPermissionEvent(data: PermissionTrackingEventData)

  fun logGovernmentIdStateEvent(data: GovernmentIdStateEventData)

  fun logGovernmentIdButtonClickEvent(data: GovernmentIdButtonEventData)

  fun logVideoStartEvent(stepName: String, videoCaptureMethod: String)

  fun logVideoStopEvent(stepName: String, videoCaptureMethod: String)

  fun logVideoErrorEvent(stepName: String, videoCaptureMethod: String, errorMsg: String)
}
