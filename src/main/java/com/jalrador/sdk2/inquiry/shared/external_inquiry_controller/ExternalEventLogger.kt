/*
 * Passes inquiry events to the host through a shared flow. logEvent emits without suspending, and
 * the host collects from eventFlow.
 */
package com.jalrador.sdk2.inquiry.shared.external_inquiry_controller

import com.jalrador.sdk2.inquiry.inline_inquiry.InquiryEvent
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** Hands the inquiry's events to the host app. */
class ExternalEventLogger @Inject constructor() {
  /**
   * A collector that starts late still receives up to the 16 most recent events. Older ones are
   * dropped from the replay.
   */
  private val events = MutableSharedFlow<InquiryEvent>(replay = 16)

  val eventFlow: Flow<InquiryEvent> = events

  fun logEvent(event: InquiryEvent) {
    // tryEmit does not suspend, so logEvent can be called from non-coroutine code.
    events.tryEmit(event)
  }
}
