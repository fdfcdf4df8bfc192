/*
 * Receives each reader advertisement a scan finds, or the scan's error.
 */
package com.mellarel.security.mobileaccess;

public interface BluetoothAdvertisementListener {
    void onBluetoothAdvertisement(BluetoothAdvertisement advertisement);

    void onBluetoothAdvertisementError(Throwable error);
}
