/*
 * Maps integer result codes reported after a successful authentication to named outcomes. Each
 * outcome has a readable sentence from toString and a camelCase identifier from stringValue. A raw
 * code comes in through parse, which SaltoAccessResult calls when it is built. A code with no
 * matching constant yields null rather than an exception, so callers must check for null before
 * using either text method.
 */
package com.mellarel.security.mobileaccess;

public enum SaltoAccessDecision implements StringValueConvertible {
    AUTH_SUCCESS_UNKNOWN_RESULT(0),
    AUTH_SUCCESS_ACCESS_GRANTED(2),
    AUTH_SUCCESS_ACCESS_REJECTED(3),
    AUTH_SUCCESS_DOOR_IN_OFFICE(6),
    AUTH_SUCCESS_END_OFFICE(10),
    AUTH_SUCCESS_OPENING_ROLLER(14),
    AUTH_SUCCESS_CLOSING_ROLLER(18),
    AUTH_SUCCESS_STOP_ROLLER(22),
    AUTH_SUCCESS_WAIT_SECOND_CARD(26),
    AUTH_SUCCESS_PIN_REQUIRED(7),
    AUTH_SUCCESS_CANCELLED_KEY(11),
    AUTH_SUCCESS_FINGER_REQUIRED(27),
    AUTH_SUCCESS_KEY_PROCESSED(30);

    /**
     * The integer code that parse matches against; the codes are unique but not in ascending
     * order, so declaration order carries no meaning.
     */
    private final int mValue;

    SaltoAccessDecision(final int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Scans values() and returns the constant whose code equals value. For example, 7 returns
     * AUTH_SUCCESS_PIN_REQUIRED, while a code that is not listed, such as 1, returns null. Because
     * the codes are unique, the scan order never changes the result.
     */
    public static SaltoAccessDecision parse(final int value) {

        for (SaltoAccessDecision decision : values()) {
            if (decision.mValue == value) {
                return decision;
            }
        }

        return null;
    }

    /**
     * Gives a sentence describing the outcome for logs or display. Every current constant has its
     * own case, so the default text is reached only by a constant added later without a case here.
     */
    public String toString() {
        switch (this) {
            case AUTH_SUCCESS_UNKNOWN_RESULT:
                return "Successful authentication but no information about the operation result.";
            case AUTH_SUCCESS_ACCESS_GRANTED:
                return "Successful authentication and access granted (lock opened).";
            case AUTH_SUCCESS_ACCESS_REJECTED:
                return "Successful authentication and access rejected.";
            case AUTH_SUCCESS_DOOR_IN_OFFICE:
                return "Successful authentication and door opened with office mode set.";
            case AUTH_SUCCESS_END_OFFICE:
                return "Successful authentication and door closed with office mode removed.";
            case AUTH_SUCCESS_OPENING_ROLLER:
                return "Successful authentication and opening roller.";
            case AUTH_SUCCESS_CLOSING_ROLLER:
                return "Successful authentication and closing roller.";
            case AUTH_SUCCESS_STOP_ROLLER:
                return "Successful authentication and stop roller.";
            case AUTH_SUCCESS_WAIT_SECOND_CARD:
                return "Successful authentication and waiting for a second valid key for opening.";
            case AUTH_SUCCESS_PIN_REQUIRED:
                return "Successful authentication, access rejected, PIN required. " +
                        "Introduce PIN before key.";
            case AUTH_SUCCESS_CANCELLED_KEY:
                return "Successful authentication, access rejected and key should be deleted.";
            case AUTH_SUCCESS_FINGER_REQUIRED:
                return "Successful authentication, access rejected, fingerprint required.";
            case AUTH_SUCCESS_KEY_PROCESSED:
                return "Successful authentication, key data was processed successfully. " +
                        "Doesn't imply any further outcome.";
            default:
                return "Unknown result received from the Salto SDK";
        }
    }

    /**
     * Returns the camelCase identifier that StringValueConvertible requires, one per constant; as
     * in toString, a constant without its own case falls back to the default string.
     */
    @Override
    public String stringValue() {
        switch (this) {
            case AUTH_SUCCESS_UNKNOWN_RESULT:
                return "authSuccessUnknownResult";
            case AUTH_SUCCESS_ACCESS_GRANTED:
                return "authSuccessAccessGranted";
            case AUTH_SUCCESS_ACCESS_REJECTED:
                return "authSuccessAccessRejected";
            case AUTH_SUCCESS_DOOR_IN_OFFICE:
                return "authSuccessDoorInOffice";
            case AUTH_SUCCESS_END_OFFICE:
                return "authSuccessEndOffice";
            case AUTH_SUCCESS_OPENING_ROLLER:
                return "authSuccessOpeningRoller";
            case AUTH_SUCCESS_CLOSING_ROLLER:
                return "authSuccessClosingRoller";
            case AUTH_SUCCESS_STOP_ROLLER:
                return "authSuccessStopRoller";
            case AUTH_SUCCESS_WAIT_SECOND_CARD:
                return "authSuccessWaitSecondCard";
            case AUTH_SUCCESS_PIN_REQUIRED:
                return "authSuccessPinRequired";
            case AUTH_SUCCESS_CANCELLED_KEY:
                return "authSuccessCancelledKey";
            case AUTH_SUCCESS_FINGER_REQUIRED:
                return "authSuccessFingerRequired";
            case AUTH_SUCCESS_KEY_PROCESSED:
                return "authSuccessKeyProcessed";
            default:
                return "unknownResult";
        }
    }
}
