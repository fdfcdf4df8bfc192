package com.mellarel.security.mobileaccess;

/**
 * A FIDO authentication failed; {@link #getResult()} gives the FIDO client's result code when one is known.
 */
public class FidoAuthenticationException extends Exception {
    private final FidoResult mResult;

    FidoAuthenticationException(String message) {
        this(message, null);
    }

    FidoAuthenticationException(String message, FidoResult result) {
        super(message);
        mResult = result;
    }

    public FidoResult getResult() {
        return mResult;
    }
}
