/*
 * Bundles a government ID step's workflow, input, enabled flag, back-navigation flag and output
 * handler; its state type is GovernmentIdState, and its key serves as the step name used to match
 * fragments.
 */
package com.jalrador.sdk2.inquiry.internal.state

import com.jalrador.sdk2.inquiry.governmentid.GovernmentIdState
import com.jalrador.sdk2.inquiry.governmentid.GovernmentIdWorkflow

class GovernmentIdStepModel(
  val isEnabled: Boolean,
  override val child: GovernmentIdWorkflow,
  override val props: GovernmentIdWorkflow.Input,
  val key: String,
  override val didGoBack: Boolean,
  override val handler: (GovernmentIdWorkflow.Output) -> Unit
) : WorkflowStepModel<GovernmentIdWorkflow.Input, GovernmentIdState, GovernmentIdWorkflow.Output> {
  override val name: String
    get() = key
}
