/*
 * Holds an ASM status and optional payload and turns them into the JSON reply an ASM sends, with
 * the status written as its numeric code.
 */
package com.mellarel.security.fidoauthenticators;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ASM response: {"statusCode": n, "responseData": {...}} (FIDO UAF ASM API).
 */
class FidoASMResponse {
    final FidoASMStatusCode statusCode;
    final JSONObject responseData;

    FidoASMResponse(FidoASMStatusCode statusCode, JSONObject responseData) {
        this.statusCode = statusCode;
        this.responseData = responseData;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("statusCode", statusCode.value);
        // A null payload leaves the responseData member out rather than writing a JSON null.
        if (responseData != null) {
            json.put("responseData", responseData);
        }
        return json;
    }
}
