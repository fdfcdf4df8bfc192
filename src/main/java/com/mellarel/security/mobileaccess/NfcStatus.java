package com.mellarel.security.mobileaccess;

/**
 * Whether the device has NFC, and whether it is turned on.
 */
interface NfcStatus {
    boolean isNfcCapable();

    boolean isNfcCapableAndEnabled();
}
