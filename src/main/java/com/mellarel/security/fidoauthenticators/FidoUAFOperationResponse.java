package com.mellarel.security.fidoauthenticators;

/**
 * The outcome of a UAF operation: the client error code and, on success, the UAF response message
 * (a JSON array); on failure the message may carry a description.
 */
public class FidoUAFOperationResponse {
    public final FidoUAFErrorCode errorCode;
    public final String message;
    public final String description;

    FidoUAFOperationResponse(FidoUAFErrorCode errorCode, String message) {
        this(errorCode, message, null);
    }

    FidoUAFOperationResponse(FidoUAFErrorCode errorCode, String message, String description) {
        this.errorCode = errorCode;
        this.message = message;
        this.description = description;
    }
}
