/*
 * Robolectric tests that run TAppSwitcher inside a ReactApplicationContext whose current activity
 * is a real AppCompatActivity. Results are checked through RecordingPromise values, the events the
 * context records, the activity's fragment manager and AppCompatDelegate's night mode.
 * SwitcherTestApplication gives the process a React host with no packages. Each test gets its own
 * initialized switcher. tearDown invalidates it and puts the process-wide night mode back to
 * follow-system, so a scheme set in one test does not carry into the next.
 */
package com.common

import android.app.Application
import android.content.Context
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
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
import org.robolectric.annotation.Config

/** The Application that AppSwitcherFragment reaches for its React host (no packages). */
class SwitcherTestApplication : Application(), ReactApplication {
  private val host = object : ReactNativeHost(this) {
    override fun getUseDeveloperSupport() = false
    override fun getPackages() = emptyList<ReactPackage>()
  }

  override fun getReactNativeHost() = host
}

@RunWith(RobolectricTestRunner::class)
@Config(application = SwitcherTestApplication::class)
class TAppSwitcherTest {
  private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
  private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
  /**
   * The activity is attached before initialize() runs. As a property initializer this runs for
   * every test instance, so each test method starts from a new switcher.
   */
  private val switcher = TAppSwitcher(context).apply {
    context.setCurrentActivity(activity)
    initialize()
  }

  @After
  fun tearDown() {
    switcher.invalidate()
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
  }

  /**
   * Overlay changes only show up in the fragment manager after the main looper is idled, which
   * runs the work they queued there.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @Test
  fun overlaysAreShownAndHiddenByName() {
    val shown = RecordingPromise()
    switcher.showNativeOverlay("x", shown)
    idle()
    val overlay = activity.supportFragmentManager.findFragmentByTag("x")
    assertTrue(overlay is AppSwitcherFragment && overlay.isAdded)
    assertEquals(true, shown.value)

    val hidden = RecordingPromise()
    switcher.hideNativeOverlay("x", hidden)
    idle()
    assertNull(activity.supportFragmentManager.findFragmentByTag("x"))
    assertEquals(true, hidden.value)

    // Hiding a name that has no overlay still settles at once, with a null value, without idling
    // the looper.
    val none = RecordingPromise()
    switcher.hideNativeOverlay("none", none)
    assertTrue(none.settled)
    assertNull(none.value)
  }

  @Test
  fun switcherEventsReachJsAndSettle() {
    val names = listOf("showAppSwitcher", "showMessageCenter", "showMenu")
    val promises = names.map { RecordingPromise() }

    switcher.showAppSwitcher(promises[0])
    switcher.showMessageCenter(promises[1])
    switcher.showMenu(promises[2])
    switcher.rnLog("m")
    // navigateBack accepts a null promise and still emits its event. The expected list shows
    // events arriving in call order: the three switcher calls carry true and rnlog carries its
    // message.
    switcher.navigateBack(null)

    assertEquals(names.map { it to true } + listOf("rnlog" to "m", "navigateBack" to true),
      context.getEmittedEvents().map { it.key to it.value })
    assertTrue(promises.all { it.settled })
  }

  @Test
  fun settingsAndColorScheme() {
    switcher.setSettingsString("k", "v", RecordingPromise())
    val value = RecordingPromise()
    switcher.getSettingsString("k", value)
    val unknown = RecordingPromise()
    switcher.getSettingsString("unknown", unknown)
    assertEquals("v", value.value)
    // Missing settings resolve to defaults rather than rejecting: an empty string, false for
    // booleans and -1 for integers.
    assertEquals("", unknown.value)
    val bool = RecordingPromise()
    switcher.getSettingsBool("unknown", bool)
    val integer = RecordingPromise()
    switcher.getSettingsInteger("unknown", integer)
    assertEquals(false to -1, bool.value to integer.value)

    val scheme = RecordingPromise()
    // "dark" sets the process-wide default to MODE_NIGHT_YES.
    switcher.setColorScheme("dark", scheme)
    assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    assertTrue(scheme.settled)
  }

  @Test
  fun regionIsNetworkThenSimThenLocale() {
    val telephony = shadowOf(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
    telephony.setNetworkCountryIso("de")
    telephony.setSimCountryIso("fr")
    // The network country wins over the SIM one. Once both are empty the region falls back to the
    // locale, which is "US" under Robolectric's default locale.
    assertEquals("de", switcher.getAndroidRegionSync())
    telephony.setNetworkCountryIso("")
    assertEquals("fr", switcher.getAndroidRegionSync())
    telephony.setSimCountryIso("")
    assertEquals("US", switcher.getAndroidRegionSync())
  }
}
