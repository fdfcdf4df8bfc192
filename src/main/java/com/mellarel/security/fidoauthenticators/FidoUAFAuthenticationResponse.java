/*
 * Assembles the authentication reply from the request header, the ASM's sign assertions and the
 * encoded final challenge params.
 */
package com.mellarel.security.fidoauthenticators;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A UAF authentication response: {"header", "fcParams", "assertions": [...]}.
 */
class FidoUAFAuthenticationResponse {
    final FidoUAFHeader header;
    final FidoUAFAuthenticatorSignAssertion[] assertions;
    final String fcParams;

    FidoUAFAuthenticationResponse(FidoUAFHeader header, FidoUAFAuthenticatorSignAssertion[] assertions, String fcParams) {
        this.header = header;
        this.assertions = assertions;
        this.fcParams = fcParams;
    }

    JSONObject toJson() {
        try {
            JSONArray array = new JSONArray();
            // Assertions keep the order of the array given.
            for (FidoUAFAuthenticatorSignAssertion assertion : assertions) {
                array.put(assertion.toJson());
            }
            // The header writes the resolved app id when one was set.
            return new JSONObject().put("header", header.toJson()).put("fcParams", fcParams).put("assertions", array);
        } catch (JSONException e) {
            throw new FatalError("Can't build authentication response: " + e.getMessage());
        }
    }
}
