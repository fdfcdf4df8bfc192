/*
 * Checks that a broadcast with the sub-app action makes the app start MainActivity with NEW_TASK
 * and CLEAR_TOP, and that MainAppReceiver starts nothing for any other action.
 */
package com.ixvivik.one

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainAppReceiverTest {
  @Test
  fun subAppBroadcastBringsMainActivityBack() {
    val app = RuntimeEnvironment.getApplication()
    app.sendBroadcast(Intent("com.selmeRex.ACTION_FROM_SUBAPP"))
    // The broadcast is delivered on the main looper, so the looper must be idled before the
    // started activity can be read.
    shadowOf(android.os.Looper.getMainLooper()).idle()

    val started = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, started.component!!.className)
    // The flags must equal exactly this pair; any extra flag fails the test.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, started.flags)
  }

  @Test
  fun otherActionsAreIgnored() {
    val app = RuntimeEnvironment.getApplication()
    // onReceive is called directly, so the receiver's own action check is tested rather than its
    // intent filter.
    MainAppReceiver().onReceive(app, Intent("other"))

    assertNull(shadowOf(app).nextStartedActivity)
  }
}
