/*
 * Checks under Robolectric what starting MainActivity sets up. The React context must hold exactly
 * the listed native modules and have this activity as its current one. The audio manager must be
 * in communication mode, the pending-session singleton must hold the app's version name, and new
 * OkHttp clients must carry at least one interceptor.
 */
package com.ixvivik.one

import android.content.Context
import android.media.AudioManager
import com.common.ISTPendingSession
import com.facebook.react.modules.network.OkHttpClientProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startRegistersEveryModuleAndSetsUpAudioAndUserAgent() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    // The !! turns a React context that was never created into a NullPointerException, so the test
    // fails right here.
    val context = (RuntimeEnvironment.getApplication() as MainApplication)
      .reactNativeHost.reactInstanceManager.currentReactContext!!
    // The names are compared as sets, so registration order doesn't matter, but one missing or
    // extra module fails the test.
    assertEquals(
      setOf(
        "TAppSwitcher", "TAppDb", "ESPBluetoothCommissioningModule", "WifiModule", "LocaleNumberingSystem",
        "HelloWorld", "RNTGrowingTracker", "TrackHello", "RelayApp", "QuanetroApp", "RNVellaTix", "RNSelmeRex",
        "BoltApp", "PaceIncomingCall", "ValteVio", "RangerLaunch"
      ),
      context.nativeModules.map { it.name }.toSet()
    )
    assertEquals(activity, context.currentActivity)
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, (activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode)
    assertEquals("26.7.0", ISTPendingSession.getInstance().appVersionName)
    // This only checks that an interceptor is present; the header text itself is asserted in
    // UserAgentClientFactoryTest.
    assertTrue(OkHttpClientProvider.createClient().interceptors.isNotEmpty())
  }
}
