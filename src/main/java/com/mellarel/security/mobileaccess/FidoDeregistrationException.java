package com.mellarel.security.mobileaccess;

/**
 * A FIDO deregistration failed; {@link #getResult()} gives the FIDO client's result code when one is known.
 */
public class FidoDeregistrationException extends Exception {
    private final FidoResult mResult;

    FidoDeregistrationException(String message) {
        this(message, null);
    }

    FidoDeregistrationException(String message, FidoResult result) {
        super(message);
        mResult = result;
    }

    public FidoResult getResult() {
        return mResult;
    }
}
