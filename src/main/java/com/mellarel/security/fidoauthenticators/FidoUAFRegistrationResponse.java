/*
 * Assembles the registration reply from the request header, the ASM's registration assertions and
 * the encoded final challenge params.
 */
package com.mellarel.security.fidoauthenticators;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A UAF registration response: {"header", "fcParams", "assertions": [...]}.
 */
class FidoUAFRegistrationResponse {
    final FidoUAFHeader header;
    final FidoUAFRegistrationAssertion[] assertions;
    final String fcParams;

    FidoUAFRegistrationResponse(FidoUAFHeader header, FidoUAFRegistrationAssertion[] assertions, String fcParams) {
        this.header = header;
        this.assertions = assertions;
        this.fcParams = fcParams;
    }

    JSONObject toJson() {
        try {
            JSONArray array = new JSONArray();
            // Assertion order follows the given array, and the header goes out with the app id the
            // client resolved.
            for (FidoUAFRegistrationAssertion assertion : assertions) {
                array.put(assertion.toJson());
            }
            return new JSONObject().put("header", header.toJson()).put("fcParams", fcParams).put("assertions", array);
        } catch (JSONException e) {
            throw new FatalError("Can't build registration response: " + e.getMessage());
        }
    }
}
