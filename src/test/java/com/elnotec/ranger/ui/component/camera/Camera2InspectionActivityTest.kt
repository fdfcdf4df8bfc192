/*
 * Robolectric tests for Camera2InspectionActivity. Cancel finishes with RESULT_CANCELED. With a
 * back-facing camera, camera permission, a surface texture and a FileProvider in place, the
 * capture button finishes with RESULT_OK and a provider URI whose content is a JPEG.
 */
package com.elnotec.ranger.ui.component.camera

import android.Manifest
import android.app.Activity
import android.content.pm.ProviderInfo
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.view.TextureView
import android.view.View
import androidx.core.content.FileProvider
import com.elnotec.ranger.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class Camera2InspectionActivityTest {
  /**
   * The controller is kept so the test can pause and resume the activity once the camera has been
   * set up.
   */
  private val controller = Robolectric.buildActivity(Camera2InspectionActivity::class.java).setup()
  private val activity = controller.get()

  @Test
  fun cancelReturnsCanceled() {
    activity.findViewById<View>(R.id.cancel_button).performClick()

    assertTrue(activity.isFinishing)
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.LEGACY)
  fun captureReturnsTheProviderUriOfAJpeg() {
    Robolectric.buildContentProvider(FileProvider::class.java)
      .create(ProviderInfo().apply { authority = "com.ixvivik.teslapros.provider"; grantUriPermissions = true })
    shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
    val back = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
    // Registers camera "0" with the shadow CameraManager as back-facing.
    shadowOf(activity.getSystemService(CameraManager::class.java)).addCamera("0", back)
    activity.findViewById<TextureView>(R.id.texture_view).setSurfaceTexture(SurfaceTexture(false))
    // Pausing and resuming after the permission, camera and texture exist runs the resume path
    // again with all of them available. Idling then runs what the camera posted to the main
    // looper.
    controller.pause().resume()
    shadowOf(Looper.getMainLooper()).idle()
    // The back camera's preview started with nothing failing.
    assertTrue(ShadowLog.getLogsForTag("Camera2Inspection").isEmpty())

    activity.findViewById<View>(R.id.capture_button).performClick()

    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    val uri = shadowOf(activity).resultIntent.data!!
    // The result names the provider authority, and reading it back gives bytes starting with the
    // JPEG marker FF D8.
    assertEquals("com.ixvivik.teslapros.provider", uri.authority)
    val jpeg = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    assertTrue(jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte())
  }
}
