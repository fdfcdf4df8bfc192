/*
 * Builds a CameraScreenRunner on a plain AppCompatActivity that has the camera permission, a
 * DeviceCameraController and the capture views, with tracking events logged into a
 * TrackingEventsCache under the inquiry id inq_1. Creating the runner must log an IDLE state.
 * After a front-side camera screen is shown, two quick shutter presses must log two SHUTTER button
 * events, with button_state false and then true, yet hand back only one photo.
 */
package com.jalrador.sdk2.inquiry.governmentid.cameraScreen

import android.Manifest
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.jalrador.sdk2.camera.DeviceCameraController
import com.jalrador.sdk2.camera.GovernmentIdFeed
import com.jalrador.sdk2.inquiry.governmentid.GovernmentIdState
import com.jalrador.sdk2.inquiry.governmentid.Screen
import com.jalrador.sdk2.inquiry.tracking.TrackingEventsCache
import com.jalrador.sdk2.inquiry.tracking.TrackingEventsLoggerImpl
import com.squareup.moshi.Moshi
import com.squareup.workflow1.ui.ViewEnvironment
import com.squareup.workflow1.ui.WorkflowUiExperimentalApi
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(WorkflowUiExperimentalApi::class)
@RunWith(RobolectricTestRunner::class)
class CameraScreenRunnerTest {
  @Test
  fun logsIdleAndAShutterPressLogsTheButtonAndTakesOnePhoto() {
    val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
    val camera = DeviceCameraController(activity)
    val views = GovIdCaptureViewController(activity, camera.previewView)
    activity.setContentView(views.root)
    val cache = TrackingEventsCache()
    // Logging is switched on explicitly; each event lands in cache under inq_1.
    val logger = TrackingEventsLoggerImpl(activity, cache, Moshi.Builder().build(), "inq_1").apply { setIsEnabled(true) }

    val runner = CameraScreenRunner(activity, views, camera, GovernmentIdFeed(), logger)
    // Creating the runner alone logs the idle state.
    assertEquals(listOf("""{"state":"IDLE"}"""), cache.get("inq_1").map { it.json })

    val photos = mutableListOf<File>()
    val screen = Screen.CameraScreen(
      Screen.CameraScreen.Side.Front, Screen.CameraScreen.Overlay.IdCard, "dl", GovernmentIdState.Capturing(emptyList()),
      onImageCaptured = { photos += it }, onCameraError = { throw it },
    )
    runner.showRendering(screen, ViewEnvironment())
    views.shutterButton.performClick()
    // The second press comes before the looper has run any work posted by the first.
    views.shutterButton.performClick()
    // Runs the posted capture work before the photos are counted.
    shadowOf(Looper.getMainLooper()).idle()

    assertEquals(1, photos.size)
    // drop(1) skips the IDLE event logged when the runner was built.
    assertEquals(
      listOf("""{"button_type":"SHUTTER","button_state":"false"}""", """{"button_type":"SHUTTER","button_state":"true"}"""),
      cache.get("inq_1").drop(1).map { it.json }
    )
  }
}
