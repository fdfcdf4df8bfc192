package com.jalrador.sdk2.inquiry

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import com.jalrador.inquiryapi.InquiryApiServer
import com.jalrador.sdk2.inquiry.internal.InquiryWorkflow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InquiryActivityTest {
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

  @Test
  fun governmentIdStepAsksForTheCameraThenSendsTheFrontAndBackTakenOnTheCameraScreen() {
    val idStep = InquiryApiServer.Step("government_id", idClasses = listOf(InquiryApiServer.IdClass("dl", requiresBack = true)))
    val server = InquiryApiServer(mapOf("tmpl_id" to listOf(idStep)))
    val app = RuntimeEnvironment.getApplication()
    val activity = Robolectric.buildActivity(InquiryActivity::class.java, InquiryActivity.newIntent(app, "tmpl_id", server.baseUrl)).setup().get()

    val request = await { shadowOf(activity).lastRequestedPermission }
    assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    for (side in listOf("Front", "Back")) {
      await { activity.shown("IdCard $side", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
      await { activity.shown("Capture", View.FIND_VIEWS_WITH_TEXT) }.performClick()
    }
    await { activity.isFinishing.takeIf { it } }

    assertEquals(listOf("front", "back"), server.captures.map { it.side })
    val output = shadowOf(activity).resultIntent.getSerializableExtra(InquiryActivity.EXTRA_OUTPUT, InquiryWorkflow.Output::class.java) as InquiryWorkflow.Output.Complete
    assertEquals("completed", output.status)
    server.close()
  }
}
