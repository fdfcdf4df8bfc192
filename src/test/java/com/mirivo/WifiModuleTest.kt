package com.mirivo

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import com.facebook.react.bridge.ReactApplicationContext
import com.ixvivik.one.testing.RecordingPromise
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class WifiModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
  private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  private val module = WifiModule(ReactApplicationContext(app))

  private fun call(method: (RecordingPromise) -> Unit) = RecordingPromise().also(method).value

  @Test
  fun connectToWifiAddsASuggestionAndRequestsTheNetworkTheAppIsThenBoundTo() {
    assertEquals(true, call { module.connectToWifi("ESP_Home", "secret123", "WPA2", it) })

    val suggestion = wifi.networkSuggestions.single()
    assertEquals("\"ESP_Home\"" to "secret123", suggestion.wifiConfiguration.SSID to suggestion.passphrase)
    val network = ShadowNetwork.newInstance(7)
    shadowOf(cm).networkCallbacks.single().onAvailable(network)
    assertEquals(network, cm.boundNetworkForProcess)
    assertEquals(true, call { module.bindDataToWifi(it) })
  }

  @Test
  fun connectToWifiResolvesFalseWithoutRequestWhenTheSuggestionIsRefused() {
    shadowOf(wifi).setAddNetworkSuggestionsResult(WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_EXCEEDS_MAX_PER_APP)

    assertEquals(false, call { module.connectToWifi("ESP_Home", "secret123", "WPA2", it) })
    assertEquals(0, shadowOf(cm).networkCallbacks.size)
  }

  @Test
  fun didUserCancelWifiSuggestionTellsWhetherTheRequestedNetworkWasUnavailable() {
    call { module.connectToWifi("ESP_Home", "secret123", "WPA2", it) }
    assertEquals(false, call { module.didUserCancelWifiSuggestion(it) })

    shadowOf(cm).networkCallbacks.single().onUnavailable()

    assertEquals(true, call { module.didUserCancelWifiSuggestion(it) })
  }

  @Test
  fun disconnectFromWifiUnbindsTheAppAndDropsTheRequest() {
    call { module.connectToWifi("ESP_Home", "secret123", "WPA2", it) }
    shadowOf(cm).networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(7))

    assertEquals(true, call { module.disconnectFromWifi("ESP_Home", it) })

    assertNull(cm.boundNetworkForProcess)
    assertEquals(0, shadowOf(cm).networkCallbacks.size)
  }

  @Test
  fun getIPAddressSkipsLoopbackAndDsLiteAndPrefersIPv4() {
    val ip = { text: String -> InetAddress.getByName(text) }
    module.getInetAddresses = { listOf(ip("10.0.0.5"), ip("fd00::5"), ip("127.0.0.1"), ip("192.0.0.4")) }
    assertEquals("10.0.0.5", call { module.getIPAddress(it) })

    module.getInetAddresses = { listOf(ip("::1"), ip("fd00::5"), ip("192.0.0.7")) }
    assertEquals("fd00:0:0:0:0:0:0:5", call { module.getIPAddress(it) })
  }
}
