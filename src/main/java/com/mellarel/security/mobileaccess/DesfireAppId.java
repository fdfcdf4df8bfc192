/*
 * Wraps a 3-byte DESFire application id so that two ids compare and hash by their bytes, which
 * lets it serve as a map or set key.
 */
package com.mellarel.security.mobileaccess;

import java.util.Arrays;

/**
 * A 3-byte DESFire application id.
 */
class DesfireAppId {
    static final DesfireAppId CARD_LEVEL_APP_ID = new DesfireAppId(new byte[3]);

    private final byte[] mId;

    DesfireAppId(byte[] id) {
        // The clone means later changes to the caller's array cannot alter this id or its hash.
        mId = id.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DesfireAppId && Arrays.equals(((DesfireAppId) o).mId, mId);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mId);
    }
}
