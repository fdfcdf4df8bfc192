/*
 * Two filter choices for listing mobile credentials, each mapped by stringValue to a fixed string;
 * the trailing throw is reached only if the switch misses a constant.
 */
package com.mellarel.security.mobileaccess;

/**
 * The filter for mobile credentials.
 */
public enum MobileCredentialFilter implements StringValueConvertible {
    ACTIVE_ONLY,
    INCLUDE_REVOKED;

    @Override
    public String stringValue() {
        switch (this) {
            case ACTIVE_ONLY:
                return "activeOnly";

            case INCLUDE_REVOKED:
                return "includeRevoked";
        }

        throw new FatalError("Impossible value for MobileCredentialFilter enum");
    }
}
