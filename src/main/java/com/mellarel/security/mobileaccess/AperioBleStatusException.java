package com.mellarel.security.mobileaccess;

/**
 * An Aperio lock ended the transaction with a status other than success.
 */
class AperioBleStatusException extends Exception {
    private final AperioBleStatus mStatus;

    AperioBleStatusException(AperioBleStatus status) {
        super("Aperio lock status " + status);
        mStatus = status;
    }

    AperioBleStatus getStatus() {
        return mStatus;
    }
}
