/*
 * Wires up an inquiry in onCreate. It builds tracking, the API client and the permission workflow,
 * and creates the state manager once per InquiryModel so that it survives recreation. As each
 * WorkflowStepFragment attaches, it gets a view registry and a system UI controller. Two
 * coroutines then run on the activity's lifecycle: one renders every state into the layout through
 * the fragment manager, the other waits for the first non-null output, sets it as the result and
 * finishes. Permission prompts reach the current activity through the model's forwarding launcher,
 * because the state manager can outlive the activity that built it.
 */
@file:OptIn(com.squareup.workflow1.ui.WorkflowUiExperimentalApi::class)

package com.jalrador.sdk2.inquiry

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.jalrador.sdk2.inquiry.governmentid.GovernmentIdWorkflow
import com.jalrador.sdk2.inquiry.governmentid.cameraScreen.cameraScreenViewFactory
import com.jalrador.sdk2.inquiry.internal.InquiryWorkflow
import com.jalrador.sdk2.inquiry.internal.databinding.Pi2FragmentWorkflowBinding
import com.jalrador.sdk2.inquiry.internal.network.InquiryApi
import com.jalrador.sdk2.inquiry.internal.state.InquiryStateManager
import com.jalrador.sdk2.inquiry.internal.state.InquiryStateManagerFactory
import com.jalrador.sdk2.inquiry.internal.state.InquiryStateRenderer
import com.jalrador.sdk2.inquiry.internal.workflow.WorkflowStepFragment
import com.jalrador.sdk2.inquiry.internal.workflow.WorkflowStepFragment_MembersInjector
import com.jalrador.sdk2.inquiry.launchers.onRequestPermissionResult
import com.jalrador.sdk2.inquiry.permissions.DeviceFeatureRequestWorkflow
import com.jalrador.sdk2.inquiry.permissions.PermissionRequestWorker
import com.jalrador.sdk2.inquiry.permissions.PermissionRequestWorkflow
import com.jalrador.sdk2.inquiry.sandbox.SandboxFlags
import com.jalrador.sdk2.inquiry.shared.systemUiController.SystemUiController
import com.jalrador.sdk2.inquiry.tracking.TrackingEventsCache
import com.jalrador.sdk2.inquiry.tracking.TrackingEventsLoggerImpl
import com.squareup.moshi.Moshi
import com.squareup.workflow1.ui.ViewRegistry
import dagger.internal.InstanceFactory
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * The SDK's host screen. The host app starts it with [newIntent]: an inquiry from a template,
 * against the inquiry API at a base URL. It shows each step through the step renderer and finishes
 * with the inquiry's [InquiryWorkflow.Output] as its result (extra [EXTRA_OUTPUT]).
 */
class InquiryActivity : AppCompatActivity() {
  /** The permission prompt that the steps' permission worker launches. */
  private val requestPermission =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) { onRequestPermissionResult(it) }

  /**
   * Scoped to this activity's ViewModelStore, so the same model comes back after a configuration
   * change.
   */
  private val model by lazy { ViewModelProvider(this)[InquiryModel::class.java] }
  internal val savedStateHandle get() = model.savedStateHandle
  internal lateinit var stateManager: InquiryStateManager
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Set on every creation, because the previous activity's launcher is unregistered when that
    // activity is destroyed.
    model.permissionPrompt = requestPermission
    // Null when the extra is missing; tracking then gets an empty id.
    val templateId = intent.getStringExtra(EXTRA_TEMPLATE_ID)
    val moshi = Moshi.Builder().build()
    // A new tracking logger is made on every creation, but a reused state manager keeps the one it
    // was built with.
    val tracking = TrackingEventsLoggerImpl(applicationContext, TrackingEventsCache(), moshi, templateId.orEmpty())
    // Only the first creation builds the manager; later creations reuse the model's copy and its
    // running state.
    stateManager = model.stateManager ?: run {
      // The base URL is required: without the extra, !! throws here.
      val api = InquiryApi(intent.getStringExtra(EXTRA_BASE_URL)!!, OkHttpClient(), moshi)
      val permissions = PermissionRequestWorkflow(
        applicationContext,
        PermissionRequestWorker.Factory(applicationContext, model.permissionLauncher, tracking),
        DeviceFeatureRequestWorkflow(applicationContext),
        tracking,
      )
      InquiryStateManagerFactory(api, tracking, GovernmentIdWorkflow(permissions, api))
        .create(InquiryWorkflow.Props.TemplateProps(templateId), savedStateHandle)
    }.also { model.stateManager = it }

    // Each dependency is wrapped as a provider of one fixed instance, so every step fragment
    // receives the same registry and controller.
    val injector = WorkflowStepFragment_MembersInjector.create(
      InstanceFactory.create(ViewRegistry(cameraScreenViewFactory(tracking))),
      InstanceFactory.create(SystemUiController()),
    )
    // Pre-attach runs before the fragment's onAttach, so members are set before it can use them;
    // false limits this to this manager's own fragments, not nested children.
    supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
      override fun onFragmentPreAttached(fm: FragmentManager, f: Fragment, context: Context) {
        if (f is WorkflowStepFragment) injector.injectMembers(f)
      }
    }, false)

    val binding = Pi2FragmentWorkflowBinding.inflate(layoutInflater)
    setContentView(binding.root)
    val renderer = InquiryStateRenderer(SandboxFlags())
    // Collection stops when the activity is destroyed; a recreated activity starts a new collector
    // on the same manager.
    lifecycleScope.launch {
      stateManager.rendering.collect { renderer.render(it, binding, supportFragmentManager) }
    }
    lifecycleScope.launch {
      // Nulls are skipped, so only an output ends the screen; if the activity is destroyed first,
      // this wait is cancelled and the next instance waits again.
      setResult(RESULT_OK, Intent().putExtra(EXTRA_OUTPUT, stateManager.output.filterNotNull().first()))
      finish()
    }
  }

  companion object {
    const val EXTRA_TEMPLATE_ID = "com.jalrador.sdk2.inquiry.TEMPLATE_ID"
    const val EXTRA_BASE_URL = "com.jalrador.sdk2.inquiry.BASE_URL"
    const val EXTRA_OUTPUT = "com.jalrador.sdk2.inquiry.OUTPUT"

    /** Starts an inquiry from [templateId] against the inquiry API at [baseUrl]. */
    fun newIntent(context: Context, templateId: String, baseUrl: String): Intent =
      Intent(context, InquiryActivity::class.java)
        .putExtra(EXTRA_TEMPLATE_ID, templateId)
        .putExtra(EXTRA_BASE_URL, baseUrl)
  }
}

/**
 * Keeps an inquiry while its host screen is recreated: the saved state, which also comes back after
 * the process is restored, and the state manager running on it. Its steps ask for permissions
 * through [permissionLauncher], which hands on to the current screen's [permissionPrompt].
 */
internal class InquiryModel(val savedStateHandle: SavedStateHandle) : ViewModel() {
  /**
   * Each activity sets this in onCreate; a launch through permissionLauncher before it is set
   * throws UninitializedPropertyAccessException.
   */
  lateinit var permissionPrompt: ActivityResultLauncher<String>
  /**
   * Null until the first activity creates the manager; kept here so recreated activities reuse it.
   */
  var stateManager: InquiryStateManager? = null

  /**
   * One fixed launcher handed to the workers: each call reads permissionPrompt when it runs, so it
   * goes to the registration of the activity that set it last.
   */
  val permissionLauncher = object : ActivityResultLauncher<String>() {
    override fun launch(input: String, options: ActivityOptionsCompat?) = permissionPrompt.launch(input, options)
    override fun unregister() = permissionPrompt.unregister()
    override fun getContract() = permissionPrompt.contract
  }
}
