package com.mellarel.security.mobileaccess;

/**
 * A FIDO registration failed; {@link #getResult()} gives the FIDO client's result code when one is known.
 */
public class FidoRegistrationException extends Exception {
    private final FidoResult mResult;

    FidoRegistrationException(String message) {
        this(message, null);
    }

    FidoRegistrationException(String message, FidoResult result) {
        super(message);
        mResult = result;
    }

    public FidoResult getResult() {
        return mResult;
    }
}
