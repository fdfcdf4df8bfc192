/*
 * Renders two step models through InquiryStateRenderer into an inflated workflow layout. It then
 * checks which fragment ends up in the container and how the floating action button follows the
 * sandbox flag. A loading model yields a LoadingFragment and a hidden button. An integration
 * model, rendered after sandbox mode is switched on, yields a WorkflowStepFragment holding the
 * step's name and input. The button is then visible, and clicking it sets the forced debug status
 * to Passed.
 */
package com.jalrador.sdk2.inquiry.internal.state

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.jalrador.sdk2.inquiry.integration.IntegrationWorkflow
import com.jalrador.sdk2.inquiry.internal.InquiryWorkflow
import com.jalrador.sdk2.inquiry.internal.databinding.Pi2FragmentWorkflowBinding
import com.jalrador.sdk2.inquiry.internal.loading.LoadingFragment
import com.jalrador.sdk2.inquiry.internal.workflow.WorkflowStepFragment
import com.jalrador.sdk2.inquiry.sandbox.SandboxFlags
import com.jalrador.sdk2.inquiry.shared.inquiry_session.InquirySessionConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InquiryStateRendererTest {
  @Test
  fun loadingStepGetsTheLoadingFragmentAndAWorkflowStepItsStepFragment() {
    // setup() moves the activity to resumed, so fragment transactions on its manager can commit.
    val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    val binding = Pi2FragmentWorkflowBinding.inflate(activity.layoutInflater)
    activity.setContentView(binding.root)
    val flags = SandboxFlags()
    // The renderer holds the same flags object the test changes later, so switching sandbox mode
    // between the two renders changes what the second render shows.
    val renderer = InquiryStateRenderer(flags)
    val fragments = activity.supportFragmentManager
    val container = binding.fragmentContainerView.id

    renderer.render(LoadingStepModel(InquiryWorkflow.Screen.InquiryLoadingScreen(null, true) {}, false), binding, fragments)
    // Fragment transactions are posted to the main looper; idling it runs them before the
    // container is looked up.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(fragments.findFragmentById(container) is LoadingFragment)
    assertEquals(View.GONE, binding.floatingActionButton.visibility)

    val outputs = mutableListOf<IntegrationWorkflow.Output>()
    val input = IntegrationWorkflow.Input(
      "inq_1", "tok", "verify", "bank", "https://flow.test", null, null, true, true,
      InquirySessionConfig.Default, null, null, null, false,
    )
    // Sandbox mode is switched on before the second render; the button is expected visible only
    // after that.
    flags.sandboxModeEnabled = true
    renderer.render(IntegrationStepModel(true, IntegrationWorkflow(), input, "verify", false) { outputs += it }, binding, fragments)
    shadowOf(Looper.getMainLooper()).idle()
    val step = fragments.findFragmentById(container) as WorkflowStepFragment
    assertEquals("verify", step.name)
    // The step fragment receives the integration input unchanged as its rendering.
    assertEquals(input, step.renderings!!.value.rendering)

    assertEquals(View.VISIBLE, binding.floatingActionButton.visibility)
    // A click on the visible button is what sets the forced debug status checked next.
    binding.floatingActionButton.performClick()
    assertEquals(SandboxFlags.DebugForcedStatus.Passed, flags.debugForcedStatus)
  }
}
