// Stand-in for the Espressif provisioning library's BleScanListener: what a BLE scan for ESP devices reports (stubs/, see README).
package com.espressif.provisioning.listeners;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

public interface BleScanListener {
  void scanStartFailed();

  void onPeripheralFound(BluetoothDevice device, ScanResult scanResult);

  void scanCompleted();

  void onFailure(Exception e);
}
