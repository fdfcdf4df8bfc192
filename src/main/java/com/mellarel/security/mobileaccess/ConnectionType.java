package com.mellarel.security.mobileaccess;

/**
 * The transport a reader connection uses.
 */
public enum ConnectionType {
    NFC,
    BLE
}
