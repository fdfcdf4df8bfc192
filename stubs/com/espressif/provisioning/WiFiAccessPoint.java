// Stand-in for the Espressif provisioning library's WiFiAccessPoint: one network in the device's Wi-Fi scan (stubs/, see README).
package com.espressif.provisioning;

public class WiFiAccessPoint {
  private final String wifiName;
  private final int rssi;

  public WiFiAccessPoint(String wifiName, int rssi) {
    this.wifiName = wifiName;
    this.rssi = rssi;
  }

  public String getWifiName() {
    return wifiName;
  }

  public int getRssi() {
    return rssi;
  }
}
