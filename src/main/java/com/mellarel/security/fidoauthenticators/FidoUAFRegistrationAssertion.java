/*
 * Reads one registration assertion from an ASM reply and passes it on as given into the
 * registration response.
 */
package com.mellarel.security.fidoauthenticators;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An assertion as the ASM returns it and the UAF response carries it: {"assertionScheme", "assertion"}.
 */
class FidoUAFRegistrationAssertion {
    final String assertionScheme;
    final String assertion;

    FidoUAFRegistrationAssertion(JSONWrapper json) throws FidoUAFException {
        assertionScheme = json.get("assertionScheme").asString();
        assertion = json.get("assertion").asString();
        // Absent or non-string members end parsing with PROTOCOL_ERROR, which keeps both fields
        // non-null for toJson.
        if (assertionScheme == null || assertion == null) {
            throw new FidoUAFException(FidoUAFErrorCode.PROTOCOL_ERROR, "ASM response carries no assertion");
        }
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("assertionScheme", assertionScheme).put("assertion", assertion);
    }
}
