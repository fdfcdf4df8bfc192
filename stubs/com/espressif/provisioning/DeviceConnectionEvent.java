// Stand-in for the Espressif provisioning library's DeviceConnectionEvent, posted on EventBus when the BLE connection to
// the device changes; the type is one of ESPConstants.EVENT_DEVICE_* (stubs/, see README).
package com.espressif.provisioning;

public class DeviceConnectionEvent {
  private final int eventType;

  public DeviceConnectionEvent(int eventType) {
    this.eventType = eventType;
  }

  public int getEventType() {
    return eventType;
  }
}
