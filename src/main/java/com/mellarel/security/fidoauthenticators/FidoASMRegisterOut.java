/*
 * Carries a registration assertion and its scheme name, and writes them as the two-key JSON object
 * returned to the ASM caller.
 */
package com.mellarel.security.fidoauthenticators;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ASM RegisterOut: {"assertion", "assertionScheme"}.
 */
class FidoASMRegisterOut {
    final String assertion;
    final String assertionScheme;

    FidoASMRegisterOut(String assertion, String assertionScheme) {
        this.assertion = assertion;
        this.assertionScheme = assertionScheme;
    }

    JSONObject toJson() {
        try {
            return new JSONObject().put("assertion", assertion).put("assertionScheme", assertionScheme);
        } catch (JSONException e) {
            // Turns JSONException into the unchecked FatalError, so a build failure is treated as
            // a programming error and callers need no throws clause.
            throw new FatalError("Can't build RegisterOut: " + e.getMessage());
        }
    }
}
