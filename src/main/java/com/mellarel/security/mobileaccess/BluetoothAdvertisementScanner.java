package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Subscription;

/**
 * Scans for reader advertisements and hands each to the listener until the returned subscription
 * is unsubscribed.
 */
public interface BluetoothAdvertisementScanner {
    Subscription scan(BluetoothScanMode bluetoothScanMode, BluetoothAdvertisementListener listener);
}
