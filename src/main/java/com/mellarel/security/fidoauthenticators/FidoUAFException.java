/*
 * Checked exception pairing a FidoUAFErrorCode with a message, so callers can report failures as
 * UAF error codes; a null message becomes "Unknown error".
 */
package com.mellarel.security.fidoauthenticators;

import org.json.JSONException;

/**
 * UAF exception class - used to report the Exception in a UAF format
 */
public class FidoUAFException extends Exception
{
    private final FidoUAFErrorCode errorCode;

    FidoUAFException(FidoUAFErrorCode errorCode, String message, Throwable e)
    {
        super(message != null ? message : "Unknown error", e);

        this.errorCode = errorCode;
    }

    /**
     * Reuses the JSON exception's message and keeps that exception as the cause.
     */
    FidoUAFException(FidoUAFErrorCode errorCode, JSONException e)
    {
        super(e.getMessage(), e);

        this.errorCode = errorCode;
    }

    FidoUAFException(FidoUAFErrorCode errorCode, String message)
    {
        super(message != null ? message : "Unknown error");

        this.errorCode = errorCode;
    }

    /**
     * Looks only at the direct cause: a wrapper whose cause is a FidoUAFException yields that
     * code, while a FidoUAFException passed in directly, or any other cause, gives UNKNOWN.
     */
    public static FidoUAFErrorCode extractErrorCode(Throwable t)
    {
        Throwable cause = t.getCause();
        if (cause instanceof FidoUAFException)
        {
            return ((FidoUAFException) cause).getErrorCode();
        }

        return FidoUAFErrorCode.UNKNOWN;
    }

    public FidoUAFErrorCode getErrorCode()
    {
        return errorCode;
    }
}
