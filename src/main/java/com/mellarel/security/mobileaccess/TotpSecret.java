/*
 * Pairs a credential id with its raw TOTP secret bytes and facility name; TotpService builds these
 * from decrypted updates or stored rows and passes getValue to code generation.
 */
package com.mellarel.security.mobileaccess;

import java.util.Arrays;

class TotpSecret {

    private final String mCredentialId;
    private final byte[] mValue;
    private final String mFacilityName;

    TotpSecret(String credentialId, byte[] value, String facilityName){
        mCredentialId = credentialId;
        mValue = value;
        mFacilityName = facilityName;
    }

    /** The id for the credential this secret is linked to. */
    public String getCredentialId() {
        return mCredentialId;
    }

    /** The secret value */
    public byte[] getValue() {
        return mValue;
    }

    public String getFacilityName() {
        return mFacilityName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TotpSecret)) {
            return false;
        }

        TotpSecret totpSecret = (TotpSecret) o;

        // The secret bytes are compared by content with Arrays.equals, because array equals would
        // only match the very same array object.
        return mCredentialId.equals(totpSecret.mCredentialId)
                && Arrays.equals(mValue, totpSecret.mValue)
                && mFacilityName.equals(totpSecret.mFacilityName);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 23 * result + mCredentialId.hashCode();
        // Arrays.hashCode keeps the hash consistent with the content-based equals, so equal
        // secrets hash alike in hash-based collections.
        result = 23 * result + Arrays.hashCode(mValue);
        result = 23 * result + mFacilityName.hashCode();
        return result;
    }
}
