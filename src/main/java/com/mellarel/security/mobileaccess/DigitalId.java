package com.mellarel.security.mobileaccess;

/**
 * A digital ID card a site issued for a mobile credential: the card's data as the site sent it
 * (decrypted when it came end-to-end encrypted).
 */
public class DigitalId {
    private final String mCredentialId;
    private final int mFacilityId;
    private final byte[] mData;

    DigitalId(String credentialId, int facilityId, byte[] data) {
        mCredentialId = credentialId;
        mFacilityId = facilityId;
        mData = data;
    }

    /** The ID of the credential this digital ID belongs to. */
    public String getCredentialId() {
        return mCredentialId;
    }

    /** The site that issued it. */
    public int getFacilityId() {
        return mFacilityId;
    }

    public byte[] getData() {
        return mData;
    }
}
