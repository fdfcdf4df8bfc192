/*
 * Feeds each non-null inquiry state from a flow to the manager: first to its workflow context's
 * onStateChange, then to handleState, in that order.
 */
package com.jalrador.sdk2.inquiry.internal.state

import com.jalrador.sdk2.inquiry.internal.InquiryState
import kotlinx.coroutines.flow.FlowCollector

internal class StateCollector(
  private val manager: InquiryStateManager
) : FlowCollector<InquiryState?> {
  override suspend fun emit(value: InquiryState?) {
    // Null states carry no update and are skipped.
    if (value == null) return

    manager.workflowContext.onStateChange(value)
    manager.handleState(value)
  }
}
