package com.mellarel.security.mobileaccess;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A mobile credential as registered: its site, session link, registration time, whether it was
 * registered with a second factor, the site's extra data, its revocation, and the other sites
 * (facility ids) it is shared with.
 */
class DefaultMobileCredential implements MobileCredential {
    private final String mId;
    private final int mFacilityId;
    private final String mFacilityName;
    private final URI mSessionUri;
    private final Date mRegistrationTime;
    private final boolean mIsSecondFactor;
    private final String mExtraData;
    private final boolean mIsRevoked;
    private final List<Integer> mSharedFacilityIds;

    DefaultMobileCredential(String id, int facilityId, String facilityName, URI sessionUri,
                            Date registrationTime, boolean isSecondFactor, String extraData,
                            boolean isRevoked, List<Integer> sharedFacilityIds) {
        mId = id;
        mFacilityId = facilityId;
        mFacilityName = facilityName;
        mSessionUri = sessionUri;
        mRegistrationTime = registrationTime;
        mIsSecondFactor = isSecondFactor;
        mExtraData = extraData;
        mIsRevoked = isRevoked;
        mSharedFacilityIds = new ArrayList<>(sharedFacilityIds);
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

    @Override
    public boolean isRevoked() {
        return mIsRevoked;
    }

    Date getRegistrationTime() {
        return mRegistrationTime;
    }

    boolean isSecondFactor() {
        return mIsSecondFactor;
    }

    String getExtraData() {
        return mExtraData;
    }

    List<Integer> getSharedFacilityIds() {
        return mSharedFacilityIds;
    }

}
