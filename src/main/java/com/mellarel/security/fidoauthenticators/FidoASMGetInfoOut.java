/*
 * Wraps the authenticators reported by GetInfo and writes them, in array order, under the
 * capitalised key Authenticators.
 */
package com.mellarel.security.fidoauthenticators;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ASM GetInfoOut: {"Authenticators": [AuthenticatorInfo...]}.
 */
class FidoASMGetInfoOut {
    final FidoASMAuthenticatorInfo[] authenticators;

    FidoASMGetInfoOut(FidoASMAuthenticatorInfo[] authenticators) {
        this.authenticators = authenticators;
    }

    /**
     * A JSONException from any single authenticator aborts the whole result and reaches the
     * caller. An empty array still gives {"Authenticators":[]}.
     */
    JSONObject toJson() throws JSONException {
        JSONArray infos = new JSONArray();
        for (FidoASMAuthenticatorInfo info : authenticators) {
            infos.put(info.toJson());
        }
        return new JSONObject().put("Authenticators", infos);
    }
}
