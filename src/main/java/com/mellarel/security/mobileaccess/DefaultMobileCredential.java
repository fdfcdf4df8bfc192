/*
 * Holds one stored credential's values in final fields and exposes them read-only. Equality and
 * hashing use the id alone, so two credentials with the same id are equal even if one is revoked
 * or other fields differ.
 */
package com.mellarel.security.mobileaccess;

import java.net.URI;
import java.util.Date;
import java.util.List;

/**
 * A mobile credential as the SDK stores it.
 */
public class DefaultMobileCredential implements MobileCredential {
    private final String mId;
    private final int mFacilityId;
    private final String mFacilityName;
    private final URI mSessionUri;
    private final Date mRegisteredOn;
    private final boolean mIsSecondFactor;
    private final String mExtraData;
    private final boolean mIsRevoked;
    /**
     * The list reference passed to the constructor is stored and returned as is.
     */
    private final List<RevokedSharedCredential> mRevokedSharedCredentials;

    DefaultMobileCredential(String id, int facilityId, String facilityName, URI sessionUri, Date registeredOn,
                            boolean isSecondFactor, String extraData, boolean isRevoked,
                            List<RevokedSharedCredential> revokedSharedCredentials) {
        mId = id;
        mFacilityId = facilityId;
        mFacilityName = facilityName;
        mSessionUri = sessionUri;
        mRegisteredOn = registeredOn;
        mIsSecondFactor = isSecondFactor;
        mExtraData = extraData;
        mIsRevoked = isRevoked;
        mRevokedSharedCredentials = revokedSharedCredentials;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public int getFacilityId() {
        return mFacilityId;
    }

    @Override
    public String getFacilityName() {
        return mFacilityName;
    }

    @Override
    public URI getSessionUri() {
        return mSessionUri;
    }

    public Date getRegisteredOn() {
        return mRegisteredOn;
    }

    public boolean isSecondFactor() {
        return mIsSecondFactor;
    }

    /** What the cloud added to the registration (JSON text), or null. */
    public String getExtraData() {
        return mExtraData;
    }

    @Override
    public boolean isRevoked() {
        return mIsRevoked;
    }

    public List<RevokedSharedCredential> getRevokedSharedCredentials() {
        return mRevokedSharedCredentials;
    }

    @Override
    public boolean equals(Object o) {
        // Matches any MobileCredential implementation, not only this class, by id alone.
        return o instanceof MobileCredential && ((MobileCredential) o).getId().equals(mId);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which also uses only the id.
        return mId.hashCode();
    }

    @Override
    public String toString() {
        // Example: facility name Main with facility id 42 gives "Main (42)".
        return mFacilityName + " (" + mFacilityId + ")";
    }
}
