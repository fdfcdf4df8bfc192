package com.mellarel.security.mobileaccess;

/**
 * A digital id (an identity document a site issued to the credential's holder): its id, and its
 * content as the site sent it.
 */
public class DigitalId {
    private final String mCredentialId;
    private final String mId;
    private final byte[] mData;

    DigitalId(String credentialId, String id, byte[] data) {
        mCredentialId = credentialId;
        mId = id;
        mData = data;
    }

    public String getCredentialId() {
        return mCredentialId;
    }

    public String getId() {
        return mId;
    }

    public byte[] getData() {
        return mData;
    }
}
