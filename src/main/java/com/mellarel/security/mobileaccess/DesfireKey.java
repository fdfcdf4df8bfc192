package com.mellarel.security.mobileaccess;

/**
 * An AES key of a DESFire application: its number, its 16 bytes and its version.
 */
class DesfireKey {
    private final int mKeyNumber;
    private final byte[] mData;
    private final int mVersion;

    DesfireKey(int keyNumber, byte[] data, int version) {
        mKeyNumber = keyNumber;
        mData = data;
        mVersion = version;
    }

    int getKeyNumber() {
        return mKeyNumber;
    }

    byte[] getData() {
        return mData;
    }

    int getVersion() {
        return mVersion;
    }
}
