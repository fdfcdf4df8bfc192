/*
 * Describes one authenticator and writes the AuthenticatorInfo JSON that GetInfo returns.
 * Capability sets are held as EnumSets and flattened to integer bit masks only when written.
 * Several output fields are fixed for every instance: the UAFV1TLV scheme, the raw P-256 ECDSA
 * algorithm, one attestation type, non-roaming, no extensions and tcDisplay 0. Only the
 * per-instance fields passed to the constructor vary.
 */
package com.mellarel.security.fidoauthenticators;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.EnumSet;
import java.util.List;

/**
 * ASM AuthenticatorInfo of one authenticator (FIDO UAF ASM API). The authenticators here all use
 * ECDSA P-256 raw signatures, X9.62 raw keys, the UAFV1TLV assertion scheme and surrogate basic
 * attestation.
 */
class FidoASMAuthenticatorInfo {
    /**
     * Written as the only entry of attestationTypes. A short holds the two-byte UAF attestation
     * type code.
     */
    static final short ATTESTATION_BASIC_SURROGATE = 0x3E08;

    /**
     * Stored as a short and written as an int JSON number.
     */
    final short authenticatorIndex;
    final FidoVersion[] asmVersions;
    final boolean isUserEnrolled;
    final boolean hasSettings;
    final String aaid;
    final EnumSet<FidoUserVerify> userVerification;
    final EnumSet<FidoKeyProtection> keyProtection;
    final FidoMatcherProtection matcherProtection;
    final EnumSet<FidoAttachmentHint> attachmentHint;
    final boolean isSecondFactorOnly;
    final String title;
    final String description;
    final List<String> keyIDs;

    FidoASMAuthenticatorInfo(short authenticatorIndex, FidoVersion[] asmVersions, boolean isUserEnrolled, boolean hasSettings,
                             String aaid, EnumSet<FidoUserVerify> userVerification, EnumSet<FidoKeyProtection> keyProtection,
                             FidoMatcherProtection matcherProtection, EnumSet<FidoAttachmentHint> attachmentHint,
                             boolean isSecondFactorOnly, String title, String description, List<String> keyIDs) {
        this.authenticatorIndex = authenticatorIndex;
        this.asmVersions = asmVersions;
        this.isUserEnrolled = isUserEnrolled;
        this.hasSettings = hasSettings;
        this.aaid = aaid;
        this.userVerification = userVerification;
        this.keyProtection = keyProtection;
        this.matcherProtection = matcherProtection;
        this.attachmentHint = attachmentHint;
        this.isSecondFactorOnly = isSecondFactorOnly;
        this.title = title;
        this.description = description;
        this.keyIDs = keyIDs;
    }

    /**
     * Returns the same flag as isSecondFactorOnly, for callers that prefer a method.
     */
    boolean isSecondFactorAuthenticator() {
        return isSecondFactorOnly;
    }

    /**
     * Each EnumSet becomes an int through its enum's toBits, and asmVersions becomes a JSON array
     * through FidoVersion.toJsonArray. Android's org.json drops a key whose value is null, so a
     * null title or description is omitted rather than written as null.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("authenticatorIndex", authenticatorIndex)
                .put("asmVersions", FidoVersion.toJsonArray(asmVersions))
                .put("isUserEnrolled", isUserEnrolled)
                .put("hasSettings", hasSettings)
                .put("aaid", aaid)
                .put("assertionScheme", "UAFV1TLV")
                .put("authenticationAlgorithm", FidoAuthenticationAlgorithm.ALG_SIGN_SECP256R1_ECDSA_SHA256_RAW.value)
                .put("attestationTypes", new JSONArray().put(ATTESTATION_BASIC_SURROGATE))
                .put("userVerification", FidoUserVerify.toBits(userVerification))
                .put("keyProtection", FidoKeyProtection.toBits(keyProtection))
                .put("matcherProtection", matcherProtection.value)
                .put("attachmentHint", FidoAttachmentHint.toBits(attachmentHint))
                .put("isSecondFactorOnly", isSecondFactorOnly)
                .put("isRoamingAuthenticator", false)
                .put("supportedExtensionIDs", new JSONArray())
                .put("tcDisplay", 0)
                .put("title", title)
                .put("description", description);
    }
}
