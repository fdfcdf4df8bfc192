package com.mellarel.security.mobileaccess;

/**
 * Scans for reader advertisements and hands each to the listener.
 */
public interface BluetoothAdvertisementScanner {
    void scan(BluetoothScanMode bluetoothScanMode, BluetoothAdvertisementListener listener);
}
