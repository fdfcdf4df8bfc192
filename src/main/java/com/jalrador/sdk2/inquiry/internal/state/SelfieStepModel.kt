/*
 * Bundles a selfie workflow, its input, a back-navigation flag and an output callback into a step
 * model keyed by a string.
 */
package com.jalrador.sdk2.inquiry.internal.state

import com.jalrador.sdk2.inquiry.selfie.SelfieState
import com.jalrador.sdk2.inquiry.selfie.SelfieWorkflow

internal class SelfieStepModel(
  isEnabled: Boolean,
  override val child: SelfieWorkflow,
  override val props: SelfieWorkflow.Input,
  val key: String,
  override val didGoBack: Boolean,
  override val handler: (SelfieWorkflow.Output) -> Unit,
) : WorkflowStepModel<SelfieWorkflow.Input, SelfieState, SelfieWorkflow.Output> {
  /**
   * The step's name is always its key.
   */
  override val name = key
  val isEnabled: Boolean = isEnabled
}
