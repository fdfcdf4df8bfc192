package com.elnotec.ranger.ui.component.camera

import android.app.Activity
import android.content.pm.ProviderInfo
import android.graphics.SurfaceTexture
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

@RunWith(RobolectricTestRunner::class)
class Camera2InspectionActivityTest {
  private val activity = Robolectric.buildActivity(Camera2InspectionActivity::class.java).setup().get()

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
    activity.findViewById<TextureView>(R.id.texture_view).setSurfaceTexture(SurfaceTexture(false))

    activity.findViewById<View>(R.id.capture_button).performClick()

    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    val uri = shadowOf(activity).resultIntent.data!!
    assertEquals("com.ixvivik.teslapros.provider", uri.authority)
    val jpeg = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    assertTrue(jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte())
  }
}
