/*
 * Turns each incoming step model into a fragment in the workflow container, reusing the current
 * one while the step name stays the same. render is the entry point: it shows or hides the sandbox
 * button, asks createRendering for a new StepRendering only when the name changes, keeps it in
 * currentStepRendering, and passes the model to that rendering's fragment. Workflow steps share
 * one fragment type, attached by createAndAttachWorkflowFragment with a slide direction chosen by
 * didGoBack. Loading steps get a LoadingFragment. The sandbox options dialog is held in
 * optionsDialog so only one is open at a time.
 */
package com.jalrador.sdk2.inquiry.internal.state

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.FragmentManager
import com.google.android.material.R
import com.jalrador.sdk2.inquiry.internal.databinding.Pi2FragmentWorkflowBinding
import com.jalrador.sdk2.inquiry.internal.loading.LoadingFragment
import com.jalrador.sdk2.inquiry.internal.workflow.WorkflowStepFragment
import com.jalrador.sdk2.inquiry.sandbox.SandboxFlags
import com.jalrador.sdk2.inquiry.sandbox.databinding.Pi2SandboxOptionsDialogBinding
import com.jalrador.sdk2.inquiry.shared.pxToDp
import com.jalrador.sdk2.inquiry.shared.ui.onInsetsChanged
import javax.inject.Inject

/**
 * InquiryStateRenderer encapsulates the refreshing of all the UI Steps. It is responsible for
 * actually swapping, initializing, and rendering each step when we receive new [InquiryState]s.
 */
internal class InquiryStateRenderer @Inject constructor(
  private val sandboxFlags: SandboxFlags
) {

  /**
   * Rendering of the step shown last; its name decides reuse. It is null before the first step and
   * after a complete step, for which createRendering returns null.
   */
  private var currentStepRendering: StepRendering? = null
  /**
   * The open options dialog, or null; it is set when shown and cleared by its dismiss listener, so
   * a long press cannot open a second one.
   */
  private var optionsDialog: Dialog? = null

  /**
   * Example: given models named a, then a, then b, the first call creates a rendering, the second
   * reuses it and only calls render on its fragment again, and the third replaces it.
   */
  fun render(
    rendering: IntermediateStepModel?,
    binding: Pi2FragmentWorkflowBinding,
    fragmentManager: FragmentManager
  ) {
    rendering.apply {
      if (rendering == null) return

      // Runs on every render call, so the button's listeners and inset handler are set again each
      // time while sandbox mode is on.
      if (sandboxFlags.isSandboxModeEnabled()) {
        setupSandboxUi(binding)
      } else {
        binding.floatingActionButton.visibility = View.GONE
      }

      // Reuse depends only on the name, so any model with a new name goes through createRendering
      // and becomes the new current rendering.
      val stepRendering = if (currentStepRendering?.name == rendering.name) {
        currentStepRendering
      } else {
        createRendering(
          rendering,
          fragmentManager,
          binding.fragmentContainerView.id
        ).also {
          currentStepRendering = it
        }
      }

      // Each branch casts to the rendering kind that createRendering builds for that model type,
      // then forwards the model to its fragment; a complete step has no fragment to update.
      when (rendering) {
        is UiStepModel -> {
          stepRendering as StepRendering.UiWorkflowRendering
          stepRendering.fragment.render(rendering)
        }
        is LoadingStepModel -> {
          stepRendering as StepRendering.LoadingRendering
          stepRendering.fragment.render(rendering)
        }
        is CompleteStepModel -> {
          // no-op
        }
        is DocumentStepModel -> {
          stepRendering as StepRendering.DocumentWorkflowRendering
          stepRendering.fragment.render(rendering)
        }
        is GovernmentIdStepModel -> {
          stepRendering as StepRendering.GovernmentIdWorkflowRendering
          stepRendering.fragment.render(rendering)
        }
        is IntegrationStepModel -> {
          stepRendering as StepRendering.IntegrationWorkflowRendering
          stepRendering.fragment.render(rendering)
        }
        is SelfieStepModel -> {
          stepRendering as StepRendering.SelfieWorkflowRendering
          stepRendering.fragment.render(rendering)
        }
      }
    }
  }

  private fun setupSandboxUi(binding: Pi2FragmentWorkflowBinding) {
    val context = binding.root.context

    binding.floatingActionButton.visibility = View.VISIBLE
    // A tap toggles the sandbox debug flag and shows the resulting forced status in a short toast.
    binding.floatingActionButton.setOnClickListener {
      sandboxFlags.toggle()

      val message = "Setting the debug flag to: ${
      SandboxFlags.toKey(sandboxFlags.debugForcedStatus)
      }"
      Toast.makeText(binding.floatingActionButton.rootView.context, message, Toast.LENGTH_SHORT)
        .show()
    }
    binding.floatingActionButton.setOnLongClickListener {
      showOptionsDialogIfNeeded(context)
      true
    }
    // getInsetsIgnoringVisibility reports the system-bar insets even while the bars are hidden.
    // The bottom margin is that bottom inset plus 16 passed through pxToDp, truncated by toInt.
    binding.floatingActionButton.onInsetsChanged { insets ->
      val safeInsets = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars())
      val fab = binding.floatingActionButton
      fab.updateLayoutParams<ViewGroup.MarginLayoutParams> {
        bottomMargin = (safeInsets.bottom + 16.0.pxToDp).toInt()
      }
    }
  }

  private fun showOptionsDialogIfNeeded(context: Context) {
    if (optionsDialog != null) return

    Dialog(context, R.style.Theme_Material3_DayNight_Dialog_Alert).let { dialog ->
      val binding = Pi2SandboxOptionsDialogBinding.inflate(LayoutInflater.from(dialog.context))

      dialog.setContentView(binding.root)

      with(binding.toolbar) {
        title = "Sandbox options"
        setNavigationIcon(com.jalrador.sdk2.inquiry.shared.R.drawable.pi2_shared_close_icon)
        setNavigationOnClickListener {
          dialog.dismiss()
        }
      }

      // The switch starts from the current simulateGovIdNfc value and writes each change back to
      // sandboxFlags immediately.
      with(binding) {
        govIdNfcSwitch.isChecked = sandboxFlags.simulateGovIdNfc
        govIdNfcSwitch.setOnCheckedChangeListener { _, checked ->
          sandboxFlags.simulateGovIdNfc = checked
        }
      }

      dialog.window?.setBackgroundDrawable(null)
      dialog.setOnDismissListener {
        optionsDialog = null
      }
      optionsDialog = dialog
      dialog.show()
    }
  }

  /**
   * Builds the rendering for a step with a new name. Workflow models get a WorkflowStepFragment,
   * initialized with the model and then wrapped in the rendering kind that matches the model type.
   * Loading models get a new LoadingFragment added with an asynchronous commit. Complete and null
   * models yield null.
   */
  private fun createRendering(
    rendering: IntermediateStepModel?,
    fragmentManager: FragmentManager,
    containerViewId: Int
  ): StepRendering? {
    return when (rendering) {
      is WorkflowStepModel<*, *, *> -> {
        val fragment = createAndAttachWorkflowFragment(
          rendering,
          fragmentManager,
          containerViewId,
          rendering.didGoBack
        )
        // The fragment is already in the container at this point, because
        // createAndAttachWorkflowFragment commits with commitNow.
        fragment.initialize(rendering)

        when (rendering) {
          is DocumentStepModel -> StepRendering.DocumentWorkflowRendering(rendering.name, fragment)
          is GovernmentIdStepModel -> StepRendering.GovernmentIdWorkflowRendering(
            rendering.name,
            fragment
          )
          is IntegrationStepModel -> StepRendering.IntegrationWorkflowRendering(
            rendering.name,
            fragment
          )
          is SelfieStepModel -> StepRendering.SelfieWorkflowRendering(rendering.name, fragment)
          is UiStepModel -> StepRendering.UiWorkflowRendering(rendering.name, fragment)
        }
      }
      is LoadingStepModel -> {
        val fragment = LoadingFragment.newInstance()
        fragmentManager.beginTransaction().also {
          it.replace(containerViewId, fragment).commit()
        }
        StepRendering.LoadingRendering(rendering.name, fragment)
      }
      is CompleteStepModel -> {
        null
      }
      null -> {
        null
      }
    }
  }

  /**
   * Reuses the fragment in the container when it is a WorkflowStepFragment with the same name, and
   * otherwise creates one; it then swaps it into the container synchronously.
   */
  private fun createAndAttachWorkflowFragment(
    rendering: IntermediateStepModel,
    fragmentManager: FragmentManager,
    containerViewId: Int,
    didGoBack: Boolean
  ): WorkflowStepFragment {
    val currentFragment = fragmentManager.findFragmentById(containerViewId)

    val workflowFragment = if ((currentFragment as? WorkflowStepFragment)?.name == rendering.name) {
      currentFragment as WorkflowStepFragment
    } else {
      WorkflowStepFragment.newInstance()
    }

    // Going back slides the new fragment in from the left and the old one out to the right; moving
    // forward does the mirror image. The four arguments set enter, exit, pop-enter and pop-exit
    // animations.
    fragmentManager.beginTransaction().let { transaction ->
      if (didGoBack) {
        transaction.setCustomAnimations(
          com.jalrador.sdk2.inquiry.internal.R.anim.pi2_slide_in_from_left,
          com.jalrador.sdk2.inquiry.internal.R.anim.pi2_slide_out_to_right,
          com.jalrador.sdk2.inquiry.internal.R.anim.pi2_slide_in_from_left,
          com.jalrador.sdk2.inquiry.internal.R.anim.pi2_slide_out_to_right
        )
      } else {
        transaction.setCustomAnimations(
          com.jalrador.sdk2.inquiry.internal.R.anim.pi2_slide_in_from_right,
          com.jalrador.sdk2.inquiry.internal.R.anim.pi2_slide_out_to_left,
          com.jalrador.sdk2.inquiry.internal.R.anim.pi2_slide_in_from_right,
          com.jalrador.sdk2.inquiry.internal.R.anim.pi2_slide_out_to_left
        )
      }
      transaction.replace(containerViewId, workflowFragment).commitNow()
    }
    return workflowFragment
  }

  /**
   * [StepRendering] holds the rendering fragment and the name, which
   * is used for detecting whether or not we can reuse the currently showing
   * fragment for a new step.
   */
  internal sealed interface StepRendering {
    val name: String

    class DocumentWorkflowRendering(
      override val name: String,
      val fragment: WorkflowStepFragment
    ) : StepRendering

    class GovernmentIdWorkflowRendering(
      override val name: String,
      val fragment: WorkflowStepFragment
    ) : StepRendering

    class IntegrationWorkflowRendering(
      override val name: String,
      val fragment: WorkflowStepFragment
    ) : StepRendering

    class LoadingRendering(
      override val name: String,
      val fragment: LoadingFragment
    ) : StepRendering

    class SelfieWorkflowRendering(
      override val name: String,
      val fragment: WorkflowStepFragment
    ) : StepRendering

    class UiWorkflowRendering(
      override val name: String,
      val fragment: WorkflowStepFragment
    ) : StepRendering
  }
}
