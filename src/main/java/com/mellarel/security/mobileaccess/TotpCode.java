package com.mellarel.security.mobileaccess;

/**
 * Represents the details of a TOTP Code for a given credential.
 */
public class TotpCode {

    private final String mCredentialId;
    private final String mFacilityName;
    private final String mTotpCode;
    private final long mTimePeriodStart;
    private final long mTimePeriodEnd;

    TotpCode(String credentialId, String facilityName, String totpCode, long timePeriodStart, long timePeriodEnd){
        mCredentialId = credentialId;
        mFacilityName = facilityName;
        mTotpCode = totpCode;
        mTimePeriodStart = timePeriodStart;
        mTimePeriodEnd = timePeriodEnd;
    }

    /** The id for the credential of a mobile phone. */
    public String getCredentialId() {
        return mCredentialId;
    }

    /** The name of the site from which this code originated from. */
    public String getFacilityName() {
        return mFacilityName;
    }

    /** The actual generated TOTP code. */
    public String getTotpCode() {
        return mTotpCode;
    }

    /** Start of the time period in which this code is valid. */
    public long getTimePeriodStart() {
        return mTimePeriodStart;
    }

    /** End of the time period in which this code is valid. */
    public long getTimePeriodEnd() {
        return mTimePeriodEnd;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TotpCode)) {
            return false;
        }

        TotpCode totpCode = (TotpCode) o;

        // Equality needs all five fields to match. The same code text for another period or
        // credential is a different value.
        return mCredentialId.equals(totpCode.mCredentialId)
                && mFacilityName.equals(totpCode.mFacilityName)
                && mTotpCode.equals(totpCode.mTotpCode)
                && mTimePeriodStart == totpCode.mTimePeriodStart
                && mTimePeriodEnd == totpCode.mTimePeriodEnd;
    }

    @Override
    public int hashCode() {
        // Multiply-and-add over the same fields equals() compares, so equal codes always hash
        // equally.
        int result = 17;
        result = 23 * result + mCredentialId.hashCode();
        result = 23 * result + mFacilityName.hashCode();
        result = 23 * result + mTotpCode.hashCode();
        // Each long is folded into an int by XORing its high and low 32 bits. Example:
        // 0x1_0000_0002 folds to 3.
        result = 23 * result + (int) (mTimePeriodStart ^ (mTimePeriodStart >>> 32));
        result = 23 * result + (int) (mTimePeriodEnd ^ (mTimePeriodEnd >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "TotpCode{" +
                "mCredentialId='" + mCredentialId + '\'' +
                ", mFacilityName='" + mFacilityName + '\'' +
                ", mTotpCode='" + mTotpCode + '\'' +
                ", mTimePeriodStart=" + mTimePeriodStart +
                ", mTimePeriodEnd=" + mTimePeriodEnd +
                '}';
    }
}
