/*
 * Robolectric test for QRCaptureActivity's manual entry. Pressing the Enter Manually button opens
 * an AlertDialog whose view is an EditText. Confirming it finishes the activity with RESULT_OK and
 * the typed code trimmed of surrounding spaces.
 */
package com.elnotec.ranger.ui.component.qrcapture

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class QRCaptureActivityTest {
  /**
   * Depth-first search of the view tree for a Button whose text equals the given text exactly.
   * Returns the first match, or null.
   */
  private fun View.button(text: String): Button? = when {
    this is Button && this.text == text -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).button(text) }
    else -> null
  }

  @Test
  fun manualEntryReturnsTheTrimmedCode() {
    val activity = Robolectric.buildActivity(QRCaptureActivity::class.java).setup().get()

    activity.window.decorView.button("Enter Manually")!!.performClick()
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    (shadowOf(dialog).view as EditText).setText("  AB12 ")
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    // Idling runs anything the dialog's click queued on the main looper before the result is read.
    shadowOf(Looper.getMainLooper()).idle()

    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    assertEquals("AB12", shadowOf(activity).resultIntent.getStringExtra(QRCaptureActivity.EXTRA_RESULT_TEXT))
  }
}
