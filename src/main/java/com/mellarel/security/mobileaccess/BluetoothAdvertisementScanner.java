package com.mellarel.security.mobileaccess;

/**
 * Scans for reader advertisements and hands each one to the listener.
 */
public interface BluetoothAdvertisementScanner {
    void scan(BluetoothScanMode bluetoothScanMode, BluetoothAdvertisementListener listener);
}
