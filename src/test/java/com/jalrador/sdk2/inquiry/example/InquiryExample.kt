package com.jalrador.sdk2.inquiry.example

import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import com.jalrador.inquiryapi.InquiryApiServer
import com.jalrador.sdk2.inquiry.InquiryActivity
import com.jalrador.sdk2.inquiry.internal.InquiryState
import com.jalrador.sdk2.inquiry.internal.InquiryWorkflow
import com.jalrador.sdk2.inquiry.internal.state.UiStepModel
import com.jalrador.sdk2.inquiry.ui.UiWorkflow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Example: the host app's part of an inquiry. It starts the SDK's host screen (InquiryActivity) with
 * a template id, answers the UI steps and, on a government-ID step, answers the camera permission
 * prompt and presses the camera screen's shutter for each side; it prints each state and the output.
 * Input, given on the command line as -D properties:
 *   inquiry.templateId  the template (default tmpl_example)
 *   inquiry.answers     the answers to the UI steps' components, name=value,name=value
 *   inquiry.camera      the answer to the camera permission prompt: granted (default) or denied
 *   inquiry.baseUrl     the inquiry API; without it, the stand-in API is started on 127.0.0.1
 *                       with this template: one UI step asking for the answers' names, then a
 *                       government-ID step for a driver's licence ("dl", front and back)
 */
@RunWith(RobolectricTestRunner::class)
class InquiryExample {
  @Test
  fun run() {
    val templateId = System.getProperty("inquiry.templateId", "tmpl_example")
    val answers = System.getProperty("inquiry.answers", "first_name=Ada,last_name=Lovelace")
      .split(',').filter { '=' in it }.associate { it.substringBefore('=').trim() to it.substringAfter('=') }
    val granted = System.getProperty("inquiry.camera", "granted") == "granted"
    val server = if (System.getProperty("inquiry.baseUrl") == null) {
      InquiryApiServer(mapOf(templateId to listOf(
        InquiryApiServer.Step("details", answers.keys.toList()),
        InquiryApiServer.Step("government_id", idClasses = listOf(InquiryApiServer.IdClass("dl", requiresBack = true))),
      )))
    } else null
    val baseUrl = System.getProperty("inquiry.baseUrl") ?: server!!.baseUrl
    println("inquiry: template $templateId at $baseUrl, answers $answers, camera ${if (granted) "granted" else "denied"}")

    val app = RuntimeEnvironment.getApplication()
    val activity = Robolectric.buildActivity(InquiryActivity::class.java, InquiryActivity.newIntent(app, templateId, baseUrl)).setup().get()
    val states = CoroutineScope(Dispatchers.Unconfined).launch {
      activity.savedStateHandle.getStateFlow<InquiryState?>("state", null).filterNotNull().collect { println("state: $it") }
    }
    val answered = mutableSetOf<String>()
    var permissionRequest: Any? = null
    val photographed = mutableSetOf<String>()
    val deadline = System.currentTimeMillis() + 30_000
    while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      val step = activity.stateManager.rendering.value
      if (step is UiStepModel) {
        val errors = step.props.serverComponentErrors
        if (errors != null) {
          println("rejected: $errors")
          break
        } else if (answered.add(step.name)) {
          val params = step.props.components.associate { it.name to answers[it.name] }
          println("step ${step.name}: answering $params")
          step.handler(UiWorkflow.Output.FinishedWithoutTransition(params, step.name, "submit"))
        }
      }
      val request = shadowOf(activity).lastRequestedPermission
      if (request != null && request !== permissionRequest) {
        permissionRequest = request
        println("permission asked: ${request.requestedPermissions.joinToString()}; ${if (granted) "granting" else "denying"} it")
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
      }
      // The camera screen as the user sees it: the ID frame names the side, the shutter is "Capture".
      val frame = shown(activity.window.decorView, "IdCard", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).singleOrNull()
      val shutter = shown(activity.window.decorView, "Capture", View.FIND_VIEWS_WITH_TEXT).singleOrNull { it.isEnabled }
      if (frame != null && shutter != null && photographed.add(frame.contentDescription.toString())) {
        println("camera screen: ${frame.contentDescription}; pressing the shutter")
        shutter.performClick()
      }
      Thread.sleep(10)
    }
    server?.captures?.forEach { println("api received: ${it.inquiryId} ${it.step} ${it.idClass} ${it.side}, ${it.image.size} bytes") }
    println("output: ${shadowOf(activity).resultIntent?.getSerializableExtra(InquiryActivity.EXTRA_OUTPUT, InquiryWorkflow.Output::class.java)}")
    states.cancel()
    server?.close()
  }

  private fun shown(root: View, text: String, flags: Int): List<View> =
    ArrayList<View>().also { root.findViewsWithText(it, text, flags) }.filter { it.isShown }
}
