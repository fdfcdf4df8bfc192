package com.mellarel.security.mobileaccess;

import java.nio.charset.StandardCharsets;

/**
 * An update for the cloud (e.g. a Salto audit trail), end-to-end encrypted for the site before it is sent.
 */
class E2eUpdate {
    private final E2eUpdateType mUpdateType;
    private final byte[] mData;

    E2eUpdate(E2eUpdateType updateType, byte[] data) {
        mUpdateType = updateType;
        mData = data;
    }

    /** Text is carried as UTF-8. */
    E2eUpdate(E2eUpdateType updateType, String data) {
        this(updateType, data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8));
    }

    E2eUpdateType getUpdateType() {
        return mUpdateType;
    }

    byte[] getData() {
        return mData;
    }
}
