/*
 * Exercises the Bluetooth commissioning module against a Robolectric Bluetooth adapter and
 * simulated provisioning devices, each call answered through a recording promise. Helpers put a
 * device on the air at an address under a name, scan for a name prefix for the full scan time, and
 * connect with given data and a simulated GATT outcome. The tests cover which scanned names are
 * returned, and how the device's reply is cut and trimmed. They also cover the no_pop and
 * failed-connection cases, the Wi-Fi networks a connected device reports, and whether provisioning
 * with right or wrong credentials joins the network.
 */
package com.lorvetec

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.net.ConnectivityManager
import com.espressif.provisioning.ESPProvisionManager
import com.espressif.provisioning.SimulatedEsp32
import com.espressif.provisioning.WiFiAccessPoint
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.ixvivik.one.testing.RecordingPromise
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ESPBluetoothCommissioningModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
  private val module = ESPBluetoothCommissioningModule(ReactApplicationContext(app))

  init {
    // The adapter is enabled before any test scans or connects.
    shadowOf(adapter).setEnabled(true)
  }

  @After
  fun destroy() = module.onCatalystInstanceDestroy()

  /** A device advertising at [address] under [name], running the provisioning firmware when [caps] is given. */
  private fun onAir(address: String, name: String, caps: List<String>? = null): BluetoothDevice {
    val device = adapter.getRemoteDevice(address)
    shadowOf(device).setName(name)
    // The scan result is reported with an RSSI of -50 on the shadow LE scanner, so a scan finds
    // the device.
    shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, 0))
    val networks = listOf(WiFiAccessPoint("Home", -40), WiFiAccessPoint("Guest", -71))
    // The simulated device sees Home at -40 and Guest at -71 and joins only Home with the
    // credentials given here. With no caps, null is powered on at the address.
    SimulatedEsp32.powerOn(address, caps?.let { SimulatedEsp32(it, "abcd1234", networks, "Home", "pw-home-1") })
    return device
  }

  private fun search(prefix: String) = RecordingPromise().also {
    module.searchForDevices(prefix, it)
    // Advances the main looper by the full scan time, so the scan ends and the promise settles.
    shadowOf(app.mainLooper).idleFor(Duration.ofMillis(ESPProvisionManager.SCAN_TIME_MS))
  }

  private fun connect(device: BluetoothDevice, data: List<Int>, status: Int, state: Int) = RecordingPromise().also {
    // The search runs first so the module knows the device by name when connectToDevice looks it
    // up.
    search("PROV_")
    module.connectToDevice(device.name, Arguments.makeNativeArray(data), it)
    // The GATT outcome is simulated only after the connect call, so the module is already waiting
    // for it.
    shadowOf(device).simulateGattConnectionChange(status, state)
  }

  private fun connected(caps: List<String> = listOf("wifi_scan")): BluetoothDevice {
    val device = onAir("24:0A:C4:00:00:01", "PROV_a1", caps)
    // settled holds once the promise was resolved or rejected, whatever the value.
    assertTrue(connect(device, listOf(1), BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED).settled)
    return device
  }

  @Test
  fun searchForDevicesResolvesTheScannedDevicesWithThePrefix() {
    onAir("24:0A:C4:00:00:01", "PROV_a1")
    onAir("24:0A:C4:00:00:02", "PROV_b2")
    onAir("24:0A:C4:00:00:03", "Speaker")

    val names = (search("PROV_").value as Any).toString()

    // Scan results come back in no fixed order, so both orders pass. "Speaker" lacks the prefix
    // and is absent.
    assertTrue(names, names == """[{"name":"PROV_a1"},{"name":"PROV_b2"}]""" ||
        names == """[{"name":"PROV_b2"},{"name":"PROV_a1"}]""")
  }

  @Test
  fun connectToDeviceResolvesTheDevicesReplyCutTo36CharactersAndTrimmed() {
    val device = onAir("24:0A:C4:00:00:01", "PROV_a1", listOf("wifi_scan"))
    // The reply is 40 characters: a space, 36 characters, then XYZ. Cutting to 36 keeps the space
    // and the next 35 characters; trimming then drops the space, leaving the 35 expected.
    val data = " 0123456789abcdef0123456789abcdef0123XYZ".map { it.code }

    val promise = connect(device, data, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)

    assertEquals("0123456789abcdef0123456789abcdef012", promise.value)
  }

  @Test
  fun connectToDeviceSettlesWhenTheDeviceNeedsNoPopOrTheConnectionFails() {
    val noPop = onAir("24:0A:C4:00:00:01", "PROV_a1", listOf("no_pop"))
    // With the no_pop capability, the reply "ok" comes back unchanged.
    assertEquals("ok", connect(noPop, "ok".map { it.code }, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED).value)

    val failing = onAir("24:0A:C4:00:00:02", "PROV_b2", listOf("wifi_scan"))
    // GATT status 133 with a disconnected state rejects the promise with the message below.
    val promise = connect(failing, listOf(1), 133, BluetoothProfile.STATE_DISCONNECTED)

    assertEquals("Connection to BLE Device failed", promise.message)
  }

  @Test
  fun searchForWifiNetworksResolvesTheNetworksTheDeviceSees() {
    connected()
    val promise = RecordingPromise()

    module.searchForWifiNetworks(promise)

    // The networks come back in the device's order, each with its ssid and rssi.
    assertEquals("""[{"ssid":"Home","rssi":-40},{"ssid":"Guest","rssi":-71}]""", promise.value.toString())
  }

  @Test
  fun provisionDeviceResolvesWhetherTheDeviceJoinedTheNetwork() {
    connected()
    val right = RecordingPromise()
    val wrong = RecordingPromise()

    module.provisionDevice("Home", "pw-home-1", right)
    // Wrong credentials resolve the promise to false rather than rejecting it.
    module.provisionDevice("Home", "pw-guess", wrong)

    assertEquals(true, right.value)
    assertEquals(false, wrong.value)
    val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    assertEquals(1, shadowOf(cm).networkCallbacks.size) // the joined Wi-Fi is requested for the app
  }
}
