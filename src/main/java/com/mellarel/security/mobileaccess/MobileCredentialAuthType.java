package com.mellarel.security.mobileaccess;

/**
 * The second factor type used to provision a Mobile Credential.
 */
public enum MobileCredentialAuthType implements StringValueConvertible {
    UNSPECIFIED,
    MOBILE_CREDENTIAL;

    /**
     * Returns the string form. A constant added without a case here reaches the FatalError below.
     */
    @Override
    public String stringValue() {
        switch (this) {
            case UNSPECIFIED:
                return "unspecified";

            case MOBILE_CREDENTIAL:
                return "mobileCredential";
        }

        throw new FatalError("Impossible value for MobileCredentialAuthType enum");
    }
}
