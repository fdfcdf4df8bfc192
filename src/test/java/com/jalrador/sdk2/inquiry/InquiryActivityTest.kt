/*
 * Runs InquiryActivity against an InquiryApiServer and drives it as a user would. await idles the
 * main looper and polls until a lookup yields a value. shown finds the single visible, enabled
 * view with a given text or content description, and takeTheIdPhotos answers the camera prompt and
 * presses Capture for each side. One test runs a lone government-ID step; the other recreates the
 * screen mid-inquiry and checks that it goes on without creating a second inquiry.
 */
package com.jalrador.sdk2.inquiry

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import com.jalrador.inquiryapi.InquiryApiServer
import com.jalrador.sdk2.inquiry.internal.InquiryWorkflow
import com.jalrador.sdk2.inquiry.internal.state.UiStepModel
import com.jalrador.sdk2.inquiry.ui.UiWorkflow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InquiryActivityTest {
  /**
   * Polls up to 1000 times with a 10 ms sleep between tries, roughly 10 s plus idling time, before
   * failing with "timed out".
   */
  private fun <T> await(find: () -> T?): T {
    repeat(1000) {
      shadowOf(Looper.getMainLooper()).idle()
      find()?.let { return it }
      Thread.sleep(10)
    }
    throw AssertionError("timed out")
  }

  private fun InquiryActivity.shown(text: String, flags: Int): View? =
    ArrayList<View>().also { window.decorView.findViewsWithText(it, text, flags) }.singleOrNull { it.isShown && it.isEnabled }

  private val app = RuntimeEnvironment.getApplication()
  /**
   * One government-ID step with a single ID class, dl, that also needs the back side.
   */
  private val idStep = InquiryApiServer.Step("government_id", idClasses = listOf(InquiryApiServer.IdClass("dl", requiresBack = true)))

  /** Grants the camera when it is asked for, then takes the front and back on the camera screen. */
  private fun InquiryActivity.takeTheIdPhotos() {
    val request = await { shadowOf(this).lastRequestedPermission }
    assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    for (side in listOf("Front", "Back")) {
      await { shown("IdCard $side", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
      await { shown("Capture", View.FIND_VIEWS_WITH_TEXT) }.performClick()
    }
    // takeIf turns false into null, so await waits until the activity is finishing.
    await { isFinishing.takeIf { it } }
  }

  @Test
  fun governmentIdStepAsksForTheCameraThenSendsTheFrontAndBackTakenOnTheCameraScreen() {
    val server = InquiryApiServer(mapOf("tmpl_id" to listOf(idStep)))
    val activity = Robolectric.buildActivity(InquiryActivity::class.java, InquiryActivity.newIntent(app, "tmpl_id", server.baseUrl)).setup().get()

    activity.takeTheIdPhotos()

    assertEquals(listOf("front", "back"), server.captures.map { it.side })
    val output = shadowOf(activity).resultIntent.getSerializableExtra(InquiryActivity.EXTRA_OUTPUT, InquiryWorkflow.Output::class.java) as InquiryWorkflow.Output.Complete
    assertEquals("completed", output.status)
    server.close()
  }

  @Test
  fun anInquiryGoesOnFromItsStepWhenTheScreenIsRecreated() {
    val server = InquiryApiServer(mapOf("tmpl_id" to listOf(InquiryApiServer.Step("details", listOf("first_name")), idStep)))
    val screen = Robolectric.buildActivity(InquiryActivity::class.java, InquiryActivity.newIntent(app, "tmpl_id", server.baseUrl)).setup()
    // Waits until the first UI step renders before recreating the screen.
    await { screen.get().stateManager.rendering.value as? UiStepModel }

    screen.recreate()
    val activity = screen.get()
    val step = await { activity.stateManager.rendering.value as? UiStepModel }
    // Answers the details step directly through its handler rather than through its views.
    step.handler(UiWorkflow.Output.FinishedWithoutTransition(mapOf("first_name" to "Ada"), step.name, "submit"))
    activity.takeTheIdPhotos()

    // A single POST /inquiries shows that the recreated screen continued the inquiry instead of
    // creating a new one.
    assertEquals(1, server.requests.count { it == "POST /inquiries" })
    assertEquals(listOf("front", "back"), server.captures.map { it.side })
    server.close()
  }
}
