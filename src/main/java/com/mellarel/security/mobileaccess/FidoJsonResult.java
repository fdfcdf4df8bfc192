package com.mellarel.security.mobileaccess;

/**
 * Holds an authentication response JSON string together with whether a required second factor was missing.
 */
class FidoJsonResult {
    private final boolean mIsRequiredSecondFactorMissing;
    /**
     * Holds the jsonString constructor argument as given; getJsonString returns it unchanged.
     */
    private final String mAuthRequest;

    /**
     * @param jsonString                     The JSON data
     * @param isRequiredSecondFactorMissing  Is the required second factor not provided
     */
    FidoJsonResult(String jsonString, boolean isRequiredSecondFactorMissing) {
        mAuthRequest = jsonString;
        mIsRequiredSecondFactorMissing = isRequiredSecondFactorMissing;
    }

    public String getJsonString() {
        return mAuthRequest;
    }

    /**
     * True when the response was built without the required second factor.
     */
    public boolean isMissingRequiredSecondFactor() {
        return mIsRequiredSecondFactorMissing;
    }
}
