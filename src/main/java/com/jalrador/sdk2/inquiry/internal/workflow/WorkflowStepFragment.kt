package com.jalrador.sdk2.inquiry.internal.workflow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.jalrador.sdk2.inquiry.internal.state.WorkflowStepModel
import com.jalrador.sdk2.inquiry.shared.systemUiController.SystemUiController
import com.squareup.workflow1.RenderingAndSnapshot
import com.squareup.workflow1.renderWorkflowIn
import com.squareup.workflow1.ui.ViewRegistry
import com.squareup.workflow1.ui.WorkflowLayout
import com.squareup.workflow1.ui.WorkflowUiExperimentalApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/**
 * Hosts one step's workflow: runs the step model's child workflow with the model's props (updated
 * on each render) and hands the workflow's outputs to the model's handler. Each rendering that
 * [viewRegistry] has a view for is shown; other renderings leave the view as it is.
 */
@OptIn(WorkflowUiExperimentalApi::class)
class WorkflowStepFragment : Fragment() {
  @JvmField var viewRegistry: ViewRegistry = ViewRegistry()
  @JvmField var systemUiController: SystemUiController = SystemUiController()

  /** The name of the step this fragment runs, set by [initialize]. */
  var name: String? = null
    private set

  private var model: WorkflowStepModel<Any?, Any?, Any?>? = null
  private var props: MutableStateFlow<Any?>? = null

  /** The step workflow's latest rendering, once the fragment has started it. */
  var renderings: StateFlow<RenderingAndSnapshot<Any>>? = null
    private set

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
    WorkflowLayout(inflater.context)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) = showRenderings()

  @Suppress("UNCHECKED_CAST")
  fun initialize(model: WorkflowStepModel<*, *, *>) {
    name = model.name
    val step = model as WorkflowStepModel<Any?, Any?, Any?>
    this.model = step
    val props = MutableStateFlow(step.props).also { this.props = it }
    renderings = renderWorkflowIn(step.child, lifecycleScope, props) { output -> this.model?.handler?.invoke(output) }
    if (view != null) showRenderings()
  }

  /** Starts showing the renderings once both the view and the step's workflow exist. */
  private fun showRenderings() {
    val renderings = renderings ?: return
    (requireView() as WorkflowLayout).start(
      viewLifecycleOwner.lifecycle,
      renderings.map { it.rendering }.filter { it::class in viewRegistry.keys },
      viewRegistry
    )
  }

  @Suppress("UNCHECKED_CAST")
  fun render(model: WorkflowStepModel<*, *, *>) {
    this.model = model as WorkflowStepModel<Any?, Any?, Any?>
    props?.value = model.props
  }

  companion object {
    fun newInstance(): WorkflowStepFragment = WorkflowStepFragment()
  }
}
