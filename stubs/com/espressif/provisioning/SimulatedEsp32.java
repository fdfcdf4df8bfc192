// Stands in for the ESP32 itself (ESP-IDF Wi-Fi provisioning over BLE): a device on the air at a BLE address, with its
// capabilities, proof of possession, the Wi-Fi networks it sees and the one network it can join. Its custom endpoint
// echoes what it is sent. ESPDevice talks to it once the BLE connection is up (stubs/, see README).
package com.espressif.provisioning;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SimulatedEsp32 {
  private static final Map<String, SimulatedEsp32> ON_AIR = new HashMap<>();

  private final List<String> capabilities;
  private final String proofOfPossession;
  private final List<WiFiAccessPoint> networks;
  private final String ssid;
  private final String passphrase;

  /** A device that sees {@code networks} and joins {@code ssid} with {@code passphrase} only. */
  public SimulatedEsp32(List<String> capabilities, String proofOfPossession, List<WiFiAccessPoint> networks,
      String ssid, String passphrase) {
    this.capabilities = new ArrayList<>(capabilities);
    this.proofOfPossession = proofOfPossession;
    this.networks = new ArrayList<>(networks);
    this.ssid = ssid;
    this.passphrase = passphrase;
  }

  /** Powers the device on at a BLE address (its firmware then answers connections there); null powers it off. */
  public static synchronized void powerOn(String address, SimulatedEsp32 device) {
    if (device == null) ON_AIR.remove(address);
    else ON_AIR.put(address, device);
  }

  static synchronized SimulatedEsp32 at(String address) {
    return ON_AIR.get(address);
  }

  ArrayList<String> capabilities() {
    return new ArrayList<>(capabilities);
  }

  /** Security 1 session: opens with the device's PoP, or with none when the device has "no_pop". */
  boolean opensSession(String pop) {
    return capabilities.contains("no_pop") || proofOfPossession.equals(pop);
  }

  ArrayList<WiFiAccessPoint> scanWifi() {
    return new ArrayList<>(networks);
  }

  byte[] customEndpoint(byte[] data) {
    return data.clone();
  }

  /** Tries to join a network: null when joined, else why not. */
  ESPConstants.ProvisionFailureReason join(String ssid, String passphrase) {
    boolean seen = false;
    for (WiFiAccessPoint network : networks) seen |= network.getWifiName().equals(ssid);
    if (!seen) return ESPConstants.ProvisionFailureReason.NETWORK_NOT_FOUND;
    return this.ssid.equals(ssid) && this.passphrase.equals(passphrase)
        ? null : ESPConstants.ProvisionFailureReason.AUTH_FAILED;
  }
}
