package com.mellarel.security.mobileaccess;

public enum FidoResult implements StringValueConvertible {
    // Values with an OSTP code equivalent carry it; the others use -1.
    SUCCESS(0),
    FAILURE(1),
    CANCELED(2),
    NO_MATCH(3),
    INCORRECT_ORIGIN(4),
    NOT_INSTALLED,
    /**
     * Codes do not follow declaration order (12 here, 5 next), so ordinal() cannot stand in for
     * the OSTP code.
     */
    NOT_COMPATIBLE(12),
//         Key isn't on this device.
    APP_NOT_FOUND(5),
    UPDATE(6),
    TRANSACTION_ERROR,
    TSI_ERROR(7),
//         Another transaction is in progress.
    WAIT_USER_ACTION,
    INSECURE_TRANSPORT,
//         Something's wrong with the URL.
    PROTOCOL_ERROR(11),
    ALREADY_INITIALIZED,
//         The key disappeared permanently. The enrollment should be retried to get a working
//         credential with a new key.
    KEY_DISAPPEARED_PERMANENTLY,
    USER_LOCKOUT,
//         If the user has deregistered all fingerprints etc.
    USER_NOT_ENROLLED,
    GALLAGHER_UNKNOWN;

    /**
     * OSTP code carried by this value, or -1 for values declared without one, set by the
     * no-argument constructor.
     */
    private final int mOstpCode;

    FidoResult() {
        mOstpCode = -1;
    }

    FidoResult(int ostpCode) {
        mOstpCode = ostpCode;
    }

    /**
     * Every value except GALLAGHER_UNKNOWN maps to a camelCase string. GALLAGHER_UNKNOWN throws
     * FatalError, so callers must never convert it. A new constant needs its own case here, or it
     * falls into the same throw.
     */
    @Override
    public String stringValue() {
        switch (this) {
            case SUCCESS:
                return "success";
            case FAILURE:
                return "failure";
            case CANCELED:
                return "canceled";
            case NO_MATCH:
                return "noMatch";
            case INCORRECT_ORIGIN:
                return "incorrectOrigin";
            case NOT_INSTALLED:
                return "notInstalled";
            case NOT_COMPATIBLE:
                return "notCompatible";
            case APP_NOT_FOUND:
                return "appNotFound";
            case UPDATE:
                return "update";
            case TRANSACTION_ERROR:
                return "transactionError";
            case TSI_ERROR:
                return "tsiError";
            case WAIT_USER_ACTION:
                return "waitUserAction";
            case INSECURE_TRANSPORT:
                return "insecureTransport";
            case PROTOCOL_ERROR:
                return "protocolError";
            case ALREADY_INITIALIZED:
                return "alreadyInitialized";
            case KEY_DISAPPEARED_PERMANENTLY:
                return "keyDisappearedPermanently";
            case USER_LOCKOUT:
                return "userLockout";
            case USER_NOT_ENROLLED:
                return "userNotEnrolled";
            case GALLAGHER_UNKNOWN:
            default:
                throw new FatalError("Impossible value for FidoResult enum");
        }
    }
}
