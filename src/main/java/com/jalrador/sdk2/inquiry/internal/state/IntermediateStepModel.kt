package com.jalrador.sdk2.inquiry.internal.state

import com.jalrador.sdk2.inquiry.internal.InquiryWorkflow
import com.squareup.workflow1.StatefulWorkflow

/** What the inquiry shows for its current state; the renderer reuses a fragment by [name]. */
sealed interface IntermediateStepModel {
  val name: String
}

/** A step run by its own workflow [child] with [props]; its outputs go to [handler]. */
sealed interface WorkflowStepModel<PropsT, StateT, OutputT> : IntermediateStepModel {
  val child: StatefulWorkflow<PropsT, StateT, OutputT, Any>
  val props: PropsT
  val didGoBack: Boolean
  val handler: (OutputT) -> Unit
}

class LoadingStepModel(
  val screen: InquiryWorkflow.Screen.InquiryLoadingScreen,
  val navigationStepForward: Boolean,
) : IntermediateStepModel {
  override val name: String get() = "loading"
}

class CompleteStepModel : IntermediateStepModel {
  override val name: String get() = "complete"
}
