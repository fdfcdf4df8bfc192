/*
 * Bundles a document step's workflow, input, enabled flag, back-navigation flag and output
 * handler; its key serves as the step name the renderer compares.
 */
package com.jalrador.sdk2.inquiry.internal.state

import com.jalrador.sdk2.inquiry.document.DocumentWorkflow

class DocumentStepModel(
  val isEnabled: Boolean,
  override val child: DocumentWorkflow,
  override val props: DocumentWorkflow.Input,
  val key: String,
  override val didGoBack: Boolean,
  override val handler: (DocumentWorkflow.Output) -> Unit
) : WorkflowStepModel<DocumentWorkflow.Input, DocumentWorkflow.State, DocumentWorkflow.Output> {
  override val name: String
    get() = key
}
