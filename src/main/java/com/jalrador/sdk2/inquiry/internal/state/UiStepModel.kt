/*
 * Bundles a UI workflow, its input, a back-navigation flag and an output callback into a named
 * step model.
 */
package com.jalrador.sdk2.inquiry.internal.state

import com.jalrador.sdk2.inquiry.ui.UiState
import com.jalrador.sdk2.inquiry.ui.UiWorkflow

class UiStepModel(
  override val name: String,
  isEnabled: Boolean,
  override val child: UiWorkflow,
  override val props: UiWorkflow.Input,
  val key: String,
  override val didGoBack: Boolean,
  override val handler: (UiWorkflow.Output) -> Unit,
) : WorkflowStepModel<UiWorkflow.Input, UiState, UiWorkflow.Output> {
  /**
   * Kept as a plain property outside the WorkflowStepModel overrides.
   */
  val isEnabled: Boolean = isEnabled
}
