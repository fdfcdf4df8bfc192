// Stand-in for the Espressif provisioning library's WiFiScanListener: the Wi-Fi networks the device sees (stubs/, see README).
package com.espressif.provisioning.listeners;

import com.espressif.provisioning.WiFiAccessPoint;
import java.util.ArrayList;

public interface WiFiScanListener {
  void onWifiListReceived(ArrayList<WiFiAccessPoint> wifiList);

  void onWiFiScanFailed(Exception e);
}
