/*
 * Holds a register request's app id, user name, final challenge and attestation type. The request
 * is either parsed from the ASM's JSON through JSONWrapper or built directly. Every field is
 * required when parsing.
 */
package com.mellarel.security.fidoauthenticators;

import org.json.JSONException;

/**
 * ASM RegisterIn: {"appID", "username", "finalChallenge", "attestationType"}.
 */
class FidoASMRegisterIn {
    final String appID;
    final String username;
    final String finalChallenge;
    final short attestationType;

    /**
     * Fields are read in declaration order, so the first missing one decides the error message.
     */
    FidoASMRegisterIn(JSONWrapper json) throws FidoASMException {
        try {
            appID = json.get("appID").asStringOrThrow("missing appID");
            username = json.get("username").asStringOrThrow("missing username");
            finalChallenge = json.get("finalChallenge").asStringOrThrow("missing finalChallenge");
            // The cast keeps only the low 16 bits, so 70000 becomes 4464 and 65536 becomes 0, with
            // no error.
            attestationType = (short) json.get("attestationType").asIntOrThrow("missing attestationType");
        } catch (JSONException e) {
            // Turns JSONException into the checked FidoASMException with the same message, so
            // callers handle bad input through one exception type.
            throw new FidoASMException(e.getMessage());
        }
    }

    FidoASMRegisterIn(String appID, String username, String finalChallenge, short attestationType) {
        this.appID = appID;
        this.username = username;
        this.finalChallenge = finalChallenge;
        this.attestationType = attestationType;
    }
}
