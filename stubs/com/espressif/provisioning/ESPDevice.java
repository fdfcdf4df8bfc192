// Stand-in for the Espressif provisioning library's ESPDevice: connects over BLE with Android's BluetoothGatt and posts
// a DeviceConnectionEvent on EventBus when the link comes up, fails or drops; the provisioning exchanges (session with
// the PoP, Wi-Fi scan, custom endpoint, Wi-Fi credentials) are answered by the device at that address, SimulatedEsp32
// (stubs/, see README).
package com.espressif.provisioning;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.espressif.provisioning.listeners.ProvisionListener;
import com.espressif.provisioning.listeners.ResponseListener;
import com.espressif.provisioning.listeners.WiFiScanListener;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class ESPDevice {
  private final Context context;
  private BluetoothGatt gatt;
  private SimulatedEsp32 peer;
  private String proofOfPossession = "";

  /**
   * The transport and security types are ignored in this stub; the library's ESPDevice uses them
   * to pick its transport and session security.
   */
  ESPDevice(Context context, ESPConstants.TransportType transportType, ESPConstants.SecurityType securityType) {
    this.context = context;
  }

  public void connectBLEDevice(BluetoothDevice device, String primaryServiceUuid) {
    if (device == null) throw new IllegalArgumentException("No BLE device to connect to");
    disconnectDevice();
    gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
      @Override
      public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (g != gatt) return;
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
          // This stub finds the peer by the device's address instead of exchanging with it over
          // GATT.
          peer = SimulatedEsp32.at(device.getAddress());
          if (peer == null) close(); // connected, but nothing there speaks provisioning
          post(peer != null ? ESPConstants.EVENT_DEVICE_CONNECTED : ESPConstants.EVENT_DEVICE_CONNECTION_FAILED);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
          boolean wasConnected = peer != null;
          close();
          post(wasConnected ? ESPConstants.EVENT_DEVICE_DISCONNECTED : ESPConstants.EVENT_DEVICE_CONNECTION_FAILED);
        }
      }
    }, BluetoothDevice.TRANSPORT_LE);
  }

  public void disconnectDevice() {
    if (gatt != null) gatt.disconnect();
    close();
  }

  /** Capabilities the device reported when connected, or null while not connected. */
  public ArrayList<String> getDeviceCapabilities() {
    return peer == null ? null : peer.capabilities();
  }

  public void setProofOfPossession(String pop) {
    proofOfPossession = pop;
  }

  public void scanNetworks(WiFiScanListener listener) {
    if (!sessionOpens()) listener.onWiFiScanFailed(new RuntimeException("No session with the device"));
    else listener.onWifiListReceived(peer.scanWifi());
  }

  /**
   * This stub ignores the path and answers from the simulated peer; the library sends the data to
   * the endpoint that the path names.
   */
  public void sendDataToCustomEndPoint(String path, byte[] data, ResponseListener listener) {
    if (!sessionOpens()) listener.onFailure(new RuntimeException("No session with the device"));
    else listener.onSuccess(peer.customEndpoint(data));
  }

  public void provision(String ssid, String passphrase, ProvisionListener listener) {
    if (!sessionOpens()) {
      listener.createSessionFailed(new RuntimeException("No session with the device"));
      return;
    }
    listener.wifiConfigSent();
    listener.wifiConfigApplied();
    ESPConstants.ProvisionFailureReason failure = peer.join(ssid, passphrase);
    if (failure == null) listener.deviceProvisioningSuccess();
    else listener.provisioningFailedFromDevice(failure);
  }

  private boolean sessionOpens() {
    return peer != null && peer.opensSession(proofOfPossession);
  }

  private void close() {
    if (gatt != null) gatt.close();
    gatt = null;
    peer = null;
  }

  private static void post(int eventType) {
    EventBus.getDefault().post(new DeviceConnectionEvent(eventType));
  }
}
