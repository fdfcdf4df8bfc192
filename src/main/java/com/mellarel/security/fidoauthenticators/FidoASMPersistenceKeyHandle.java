package com.mellarel.security.fidoauthenticators;

/**
 * A stored key id (base64url) with its encrypted key handle packet (base64url; null for a
 * registration migrated from storage that kept none).
 */
public class FidoASMPersistenceKeyHandle {
    final String keyID;
    private final String mKeyHandle;

    public FidoASMPersistenceKeyHandle(String keyID, String keyHandle) {
        this.keyID = keyID;
        mKeyHandle = keyHandle;
    }

    public String getKeyID() {
        return keyID;
    }

    public String getKeyHandlePacket() {
        return mKeyHandle;
    }
}
