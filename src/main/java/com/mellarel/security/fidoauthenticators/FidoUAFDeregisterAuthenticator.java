package com.mellarel.security.fidoauthenticators;

/**
 * An entry of a Dereg request: {"aaid", "keyID"}; empty strings mean all.
 */
class FidoUAFDeregisterAuthenticator {
    final String aaid;
    final String keyID;

    FidoUAFDeregisterAuthenticator(JSONWrapper json) throws FidoUAFException {
        aaid = json.get("aaid").asString();
        keyID = json.get("keyID").asString();
        if (aaid == null || keyID == null) {
            throw new FidoUAFException(FidoUAFErrorCode.PROTOCOL_ERROR, "Dereg authenticator needs aaid and keyID");
        }
    }
}
