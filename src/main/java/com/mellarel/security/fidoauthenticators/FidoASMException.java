/*
 * Checked exception carrying the FIDO ASM status code and optional JSON response data that request
 * handlers copy into a FidoASMResponse.
 */
package com.mellarel.security.fidoauthenticators;

import org.json.JSONObject;

class FidoASMException extends Exception {
    final FidoASMStatusCode statusCode;
    final JSONObject responseData;

    /**
     * A null message becomes "Unknown Error", with status ERROR and no response data.
     */
    FidoASMException(String message) {
        this(
                (message == null) ? "Unknown Error" : message,
                FidoASMStatusCode.UAF_ASM_STATUS_ERROR,
                null
        );
    }

    FidoASMException(String message, FidoASMStatusCode statusCode, JSONObject responseData) {
        super(message);
        this.statusCode = statusCode;
        this.responseData = responseData;
    }
}
