package com.mellarel.security.mobileaccess;

/**
 * Bluetooth LE scanning could not start or stopped with an error.
 */
public class BluetoothScannerException extends Exception {
    BluetoothScannerException(String message) {
        super(message);
    }
}
