// Stand-in for the Espressif provisioning library's ESPConstants: transport, security, connection events and the
// reasons a device gives for failing to join Wi-Fi (stubs/, see README).
package com.espressif.provisioning;

public final class ESPConstants {
  public static final int EVENT_DEVICE_CONNECTED = 1;
  public static final int EVENT_DEVICE_DISCONNECTED = 2;
  public static final int EVENT_DEVICE_CONNECTION_FAILED = 3;

  private ESPConstants() {}

  public enum TransportType { TRANSPORT_BLE }

  /** Security 1: the session is opened with the device's proof of possession (PoP). */
  public enum SecurityType { SECURITY_1 }

  public enum ProvisionFailureReason { AUTH_FAILED, NETWORK_NOT_FOUND }
}
