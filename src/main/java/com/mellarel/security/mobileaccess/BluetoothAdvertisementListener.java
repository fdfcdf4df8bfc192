package com.mellarel.security.mobileaccess;

/**
 * Receives the advertisements of a scan, or the error that ended it.
 */
public interface BluetoothAdvertisementListener {
    void onBluetoothAdvertisement(BluetoothAdvertisement advertisement);

    void onBluetoothAdvertisementError(Throwable error);
}
