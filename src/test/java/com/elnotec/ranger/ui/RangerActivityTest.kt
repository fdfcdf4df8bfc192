/*
 * Starts RangerActivity under RangerTestApplication and checks that its content is a ReactRootView
 * showing the RangerApp component. It then checks that a back press reaches JavaScript as a
 * hardwareBackPressed event instead of finishing the activity.
 */
package com.elnotec.ranger.ui

import android.widget.TextView
import com.elnotec.ranger.RangerTestApplication
import com.facebook.react.ReactApplication
import com.facebook.react.ReactRootView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = RangerTestApplication::class)
class RangerActivityTest {
  @Test
  fun mountsRangerAppAndSendsBackToJs() {
    val activity = Robolectric.buildActivity(RangerActivity::class.java).setup().get()
    val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ReactRootView
    assertEquals("RangerApp", (root.getChildAt(0) as TextView).text)

    activity.onBackPressed()

    // The event is read from the React context of the same host the activity mounted.
    val react = (activity.application as ReactApplication).reactNativeHost.reactInstanceManager.currentReactContext!!
    assertEquals("hardwareBackPressed", react.emittedEvents.last().key)
    assertFalse(activity.isFinishing)
  }
}
