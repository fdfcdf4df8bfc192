package com.vellatix

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.common.TAppSwitcher
import com.facebook.react.bridge.ReactApplicationContext
import com.ixvivik.one.testing.RecordingPromise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RNVellaTixTest {
  private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
  private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
  private val switcher = TAppSwitcher(context).apply {
    context.setCurrentActivity(activity)
    initialize()
  }

  @After
  fun tearDown() = switcher.invalidate()

  @Test
  fun startShowsHelloFragmentAndStopRemovesIt() {
    val module = RNVellaTix(context)
    val started = RecordingPromise()
    module.startApp(started)
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(started.settled)
    assertTrue(activity.findViewById<View>(R.id.button_first).isShown)

    activity.findViewById<View>(R.id.button_app_switcher).performClick()
    assertEquals(listOf("showAppSwitcher" to true), context.getEmittedEvents().map { it.key to it.value })

    module.stopApp(RecordingPromise())
    shadowOf(Looper.getMainLooper()).idle()
    assertNull(activity.findViewById(R.id.button_first))
    assertNull(activity.supportFragmentManager.findFragmentByTag("NativeApp"))
  }
}
