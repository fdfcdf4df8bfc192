/*
 * Describes one authenticator as the UAF client sees it, taking most traits from the ASM's
 * authenticator info and fixing algorithm, assertion scheme and attestation type to constants.
 * FidoUAFPolicy.matches reads these fields to filter authenticators, and toJson, alone or through
 * toJsonArray, renders them as the Authenticator dictionaries a discovery reply lists.
 */
package com.mellarel.security.fidoauthenticators;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Set;

/**
 * What the UAF client knows of an ASM authenticator: what policies match against and what DISCOVER
 * reports (UAF Authenticator dictionary).
 */
class FidoAuthenticatorMetadata {
    final FidoASMAuthenticatorInfo asmAuthenticatorInfo;
    final String aaid;
    final Set<FidoUserVerify> userVerification;
    final Set<FidoKeyProtection> keyProtection;
    final FidoMatcherProtection matcherProtection;
    final Set<FidoAttachmentHint> attachmentHint;
    final int authenticationAlgorithm;
    final String assertionScheme;
    final int[] attestationTypes;

    FidoAuthenticatorMetadata(FidoASMAuthenticatorInfo info) {
        asmAuthenticatorInfo = info;
        aaid = info.aaid;
        // The sets are the info object's own instances, not copies, so later changes to them show
        // here too.
        userVerification = info.userVerification;
        keyProtection = info.keyProtection;
        matcherProtection = info.matcherProtection;
        attachmentHint = info.attachmentHint;
        // Every instance claims the same algorithm, scheme and attestation type, whatever the ASM
        // info holds.
        authenticationAlgorithm = FidoAuthenticationAlgorithm.ALG_SIGN_SECP256R1_ECDSA_SHA256_RAW.value;
        assertionScheme = "UAFV1TLV";
        attestationTypes = new int[]{FidoASMAuthenticatorInfo.ATTESTATION_BASIC_SURROGATE};
    }

    JSONObject toJson() throws JSONException {
        JSONArray attestation = new JSONArray();
        for (int type : attestationTypes) {
            attestation.put(type);
        }
        // Set-valued traits go out as bit fields via toBits; tcDisplay is always 0 and the
        // extension list always empty.
        return new JSONObject()
                .put("title", asmAuthenticatorInfo.title)
                .put("aaid", aaid)
                .put("description", asmAuthenticatorInfo.description)
                .put("supportedUAFVersions", FidoVersion.toJsonArray(asmAuthenticatorInfo.asmVersions))
                .put("assertionScheme", assertionScheme)
                .put("authenticationAlgorithm", authenticationAlgorithm)
                .put("attestationTypes", attestation)
                .put("userVerification", FidoUserVerify.toBits(userVerification))
                .put("keyProtection", FidoKeyProtection.toBits(keyProtection))
                .put("matcherProtection", matcherProtection.value)
                .put("attachmentHint", FidoAttachmentHint.toBits(attachmentHint))
                .put("isSecondFactorOnly", asmAuthenticatorInfo.isSecondFactorOnly)
                .put("tcDisplay", 0)
                .put("supportedExtensionIDs", new JSONArray());
    }

    /**
     * Keeps the list's order; an empty list gives an empty array.
     */
    static JSONArray toJsonArray(List<FidoAuthenticatorMetadata> authenticators) throws JSONException {
        JSONArray array = new JSONArray();
        for (FidoAuthenticatorMetadata authenticator : authenticators) {
            array.put(authenticator.toJson());
        }
        return array;
    }
}
