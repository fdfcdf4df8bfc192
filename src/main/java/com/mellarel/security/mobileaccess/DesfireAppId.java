package com.mellarel.security.mobileaccess;

import java.util.Arrays;

/**
 * A three-byte DESFire application id.
 */
class DesfireAppId {
    static final DesfireAppId CARD_LEVEL_APP_ID = new DesfireAppId(new byte[3]);

    private final byte[] mId;

    DesfireAppId(byte[] id) {
        mId = id.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DesfireAppId && Arrays.equals(mId, ((DesfireAppId) o).mId);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mId);
    }

    @Override
    public String toString() {
        return Util.byteArrayToHexString(mId);
    }
}
