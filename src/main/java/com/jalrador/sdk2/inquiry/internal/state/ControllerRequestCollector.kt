/*
 * Passes each controller request the flow emits (a transition, a restart or a cancel) straight to
 * the state manager's onControllerRequest handler.
 */
package com.jalrador.sdk2.inquiry.internal.state

import com.jalrador.sdk2.inquiry.shared.external_inquiry_controller.ControllerRequest
import kotlinx.coroutines.flow.FlowCollector

internal class ControllerRequestCollector(
  private val manager: InquiryStateManager
) : FlowCollector<ControllerRequest> {
  override suspend fun emit(value: ControllerRequest) {
    return when (value) {
      is ControllerRequest.Transition,
      ControllerRequest.Restart,
      ControllerRequest.Cancel -> manager.onControllerRequest(value)
    }
  }
}
