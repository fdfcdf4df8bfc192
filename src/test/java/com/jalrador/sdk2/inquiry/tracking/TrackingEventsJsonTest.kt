/*
 * Round-trips tracking payloads and events through Moshi adapters. Each case checks the exact JSON
 * written and that reading it back gives an equal value. The cases show that null or defaulted
 * optional fields are left out rather than written as null, and that enum fields are written by
 * constant name. Each listed TrackingEvent subtype is written as only id, data and created_at,
 * with no marker of the subtype.
 */
package com.jalrador.sdk2.inquiry.tracking

import com.jalrador.sdk2.inquiry.tracking.model.*
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Test

class TrackingEventsJsonTest {
  private val moshi = Moshi.Builder().build()

  private fun <T : Any> roundTrip(value: T, json: String) {
    // The adapter is looked up by the runtime class, so an event is written with its concrete
    // subtype's adapter.
    val adapter = moshi.adapter(value.javaClass)
    assertEquals(json, adapter.toJson(value))
    // The comparison uses equals, so every field must survive the trip for the test to pass.
    assertEquals(value, adapter.fromJson(json))
  }

  @Test
  fun payloadsAreWrittenWithTheirKeysAndReadBackEqual() {
    // With a null capture method and the third argument left at its default, only "state" is
    // written.
    roundTrip(GovernmentIdStateEventData(GovIdCaptureState.IDLE, null), """{"state":"IDLE"}""")
    roundTrip(
      GovernmentIdStateEventData(GovIdCaptureState.CONFIRMING, GovIdCaptureMethod.AUTO, "x"),
      """{"state":"CONFIRMING","capture_method":"AUTO","data":"x"}"""
    )
    roundTrip(GovernmentIdButtonEventData(GovIdCaptureButtonType.FLASH, "true"), """{"button_type":"FLASH","button_state":"true"}""")
    roundTrip(PermissionTrackingEventData("android.permission.CAMERA", "requested"), """{"type":"android.permission.CAMERA","action":"requested"}""")
    // The null button state is left out, leaving "button_type" alone.
    roundTrip(SelfieCaptureButtonEventData(SelfieCaptureButtonType.SHUTTER, null), """{"button_type":"SHUTTER"}""")
    roundTrip(
      SelfieCaptureStateEventData(SelfieCaptureState.COUNTDOWN_STARTED, "auto", "left", "d"),
      """{"state":"COUNTDOWN_STARTED","capture_method":"auto","pose":"left","data":"d"}"""
    )
    roundTrip(SelfiePoseEventData(SelfiePoseType.RIGHT, SelfieCaptureMethod.MANUAL), """{"pose":"RIGHT","capture_method":"MANUAL"}""")
    roundTrip(TrackingEventData("start", "ui_step"), """{"pageName":"start","stepName":"ui_step"}""")
    roundTrip(VideoTrackingEventData("government-id", "Upload", "boom"), """{"stepName":"government-id","videoCaptureMethod":"Upload","errorMsg":"boom"}""")
  }

  @Test
  fun eachTrackingEventIsWrittenWithIdDataAndCreatedAt() {
    val page = TrackingEventData("p", "s")
    // Only the step name is set; the other video fields keep their defaults and do not appear in
    // the nested data.
    val video = VideoTrackingEventData("selfie")
    val at = "2026-01-02T03:04:05Z"
    listOf(
      TrackingEvent.InquiryBackgroundEvent("1", page, at),
      TrackingEvent.InquiryForegroundEvent("2", page, at),
      TrackingEvent.PageViewTrackingEvent("3", page, at),
    ).forEach { roundTrip(it, """{"id":"${it.id}","data":{"pageName":"p","stepName":"s"},"created_at":"$at"}""") }
    listOf(
      TrackingEvent.InquiryVideoStartEvent("4", video, at),
      TrackingEvent.InquiryVideoStopEvent("5", video, at),
      TrackingEvent.InquiryVideoStopRequestEvent("6", video, at),
      TrackingEvent.InquiryVideoIceCompleteEvent("7", video, at),
      TrackingEvent.InquiryVideoErrorEvent("8", video, at),
    ).forEach { roundTrip(it, """{"id":"${it.id}","data":{"stepName":"selfie"},"created_at":"$at"}""") }
  }
}
