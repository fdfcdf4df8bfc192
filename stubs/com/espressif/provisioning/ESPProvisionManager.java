// Stand-in for the Espressif provisioning library's ESPProvisionManager: one per application; scans for BLE devices
// whose name starts with a prefix through Android's BluetoothLeScanner for SCAN_TIME_MS, and makes the ESPDevice
// (stubs/, see README).
package com.espressif.provisioning;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.espressif.provisioning.listeners.BleScanListener;

public class ESPProvisionManager {
  public static final long SCAN_TIME_MS = 5000;

  private static ESPProvisionManager instance;

  private final Context context;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable scanTimeout = this::stopBleScan;
  private ESPDevice espDevice;
  private BluetoothLeScanner scanner;
  private ScanCallback scanCallback;
  private BleScanListener scanListener;

  private ESPProvisionManager(Context context) {
    this.context = context;
  }

  public static synchronized ESPProvisionManager getInstance(Context context) {
    Context app = context.getApplicationContext();
    if (instance == null || instance.context != app) instance = new ESPProvisionManager(app);
    return instance;
  }

  public ESPDevice createESPDevice(ESPConstants.TransportType transportType, ESPConstants.SecurityType securityType) {
    if (espDevice != null) espDevice.disconnectDevice();
    espDevice = new ESPDevice(context, transportType, securityType);
    return espDevice;
  }

  public ESPDevice getEspDevice() {
    return espDevice;
  }

  public void searchBleEspDevices(String prefix, BleScanListener listener) {
    BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
    BluetoothLeScanner leScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
    if (leScanner == null) {
      listener.scanStartFailed();
      return;
    }
    ScanCallback callback = new ScanCallback() {
      @Override
      public void onScanResult(int callbackType, ScanResult result) {
        String name = result.getDevice().getName();
        if (name != null && name.startsWith(prefix)) listener.onPeripheralFound(result.getDevice(), result);
      }

      @Override
      public void onScanFailed(int errorCode) {
        if (scanCallback == this) endScan();
        listener.onFailure(new RuntimeException("BLE scan failed, error " + errorCode));
      }
    };
    leScanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
        callback);
    scanner = leScanner;
    scanCallback = callback;
    scanListener = listener;
    handler.postDelayed(scanTimeout, SCAN_TIME_MS);
  }

  /** Ends a running scan; its listener then hears scanCompleted(). */
  public void stopBleScan() {
    if (scanCallback == null) return;
    BleScanListener listener = scanListener;
    scanner.stopScan(scanCallback);
    endScan();
    listener.scanCompleted();
  }

  private void endScan() {
    handler.removeCallbacks(scanTimeout);
    scanner = null;
    scanCallback = null;
    scanListener = null;
  }
}
