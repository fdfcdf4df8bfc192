/*
 * Bundles an integration step's workflow, input, enabled flag, back-navigation flag and output
 * handler; its key serves as its name, so equal keys let the renderer reuse a fragment.
 */
package com.jalrador.sdk2.inquiry.internal.state

import com.jalrador.sdk2.inquiry.integration.IntegrationWorkflow

class IntegrationStepModel(
  val isEnabled: Boolean,
  override val child: IntegrationWorkflow,
  override val props: IntegrationWorkflow.Input,
  val key: String,
  override val didGoBack: Boolean,
  override val handler: (IntegrationWorkflow.Output) -> Unit
) : WorkflowStepModel<IntegrationWorkflow.Input, IntegrationWorkflow.State, IntegrationWorkflow.Output> {
  override val name: String
    get() = key
}
