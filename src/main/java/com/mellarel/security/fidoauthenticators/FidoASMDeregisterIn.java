package com.mellarel.security.fidoauthenticators;

import org.json.JSONException;

/**
 * ASM DeregisterIn: {"appID", "keyID"}; an empty keyID means every key of the app id.
 */
class FidoASMDeregisterIn {
    final String appID;
    final String keyID;

    FidoASMDeregisterIn(JSONWrapper json) throws FidoASMException {
        try {
            appID = json.get("appID").asStringOrThrow("missing appID");
            keyID = json.get("keyID").asStringOrThrow("missing keyID");
        } catch (JSONException e) {
            throw new FidoASMException(e.getMessage());
        }
    }

    FidoASMDeregisterIn(String appID, String keyID) {
        this.appID = appID;
        this.keyID = keyID;
    }
}
