package com.mellarel.security.mobileaccess;

import java.net.URI;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a response for invitations from the Web API to the SDK.
 */
class InvitationResponse {

    private final List<FidoRegistrationRequest> mRegistrationRequests;
    private final boolean mIsSecondFactor;
    private final URI mRegisterHref;
    private final int mFacilityId;
    private final String mId;
    private final String mName;

    /**
     * Constructor.
     *
     * @param json JSON code response from Web API
     * @throws RegistrationError when JSON is not valid and tries to populate an invalid registration response
     */
    private InvitationResponse(JSONWrapper json) throws RegistrationError {

        // All values are read before any check, so missing ones arrive here as null and are
        // rejected below. facilityName alone falls back to an empty string.
        URI registrationHref = json.get("register").get("href").asURI();
        String id = json.get("credentialId").asString();
        String facilityName = json.get("facilityName").asStringOrDefault("");
        Integer facilityId = json.get("facilityId").asInteger();

        JSONWrapper registrationRequestsWrapper = json.get("registrationRequests");
        Collection<JSONWrapper> registrationRequests =
                registrationRequestsWrapper.asCollection();
        boolean isSecondFactor = false;
        // This check runs before the href, id and facility checks, so its error wins when several
        // fields are missing.
        if (registrationRequests == null || registrationRequests.isEmpty()) {
            throw new RegistrationError.InvalidResponse(
                    "RegistrationResponse: registrationRequests is missing or contains nothing "
                            + "to register");
        }

        for (JSONWrapper request : registrationRequests) {
            // Reads request[0].policy.accepted[0][0].userVerification. Any value other than 512
            // marks the invitation as second factor, while an absent value does not.
            JSONWrapper userVerification =
                    request
                            .get(0)
                            .get("policy")
                            .get("accepted")
                            .get(0)
                            .get(0)
                            .get("userVerification");
            Integer userVerificationValueInt = userVerification.asInteger();
            if (userVerificationValueInt != null
                    && !(userVerificationValueInt == 512)) { /* NoVerificationOrPresenceOnly */
                // One request that needs verification is enough; later requests never clear the
                // flag.
                isSecondFactor = true;
            }
        }

        if (registrationHref == null) {
            throw new RegistrationError.InvalidResponse(
                    "InvitationResponse: register.href is missing or not a valid URI");
        }
        if (id == null) {
            throw new RegistrationError.InvalidResponse(
                    "InvitationResponse: credentialId is missing");
        }
        if (facilityId == null) {
            throw new RegistrationError.InvalidResponse(
                    "InvitationResponse: facilityId is missing");
        }
        List<FidoRegistrationRequest> fidorequests;
        try {
            // The same field is read again as a raw JSONArray for parsing, and format errors there
            // become InvalidResponse.
            JSONArray registrationRequestsArray = registrationRequestsWrapper.asJsonArray();
            if (registrationRequestsArray == null) {
                throw new RegistrationError.InvalidResponse(
                        "InvitationResponse: registrationRequests is missing");
            }

            fidorequests =
                    FidoRegistrationRequest.parseJsonArray(registrationRequestsArray);
        } catch (final JSONException ex) {
            throw new RegistrationError.InvalidResponse(
                    "InvitationResponse: registrationRequests is not in a valid format");
        }

        // Fields are assigned only after every check passes, so a thrown RegistrationError never
        // leaves a half-built object.
        mFacilityId = facilityId;
        mName = facilityName;
        mId = id;
        mIsSecondFactor = isSecondFactor;
        mRegisterHref = registrationHref;
        mRegistrationRequests = fidorequests;
    }

    /**
     * Constructor.
     *
     * @param jsonObject JSON object response from Web API
     */
    InvitationResponse(JSONObject jsonObject) throws RegistrationError {
        this(new JSONWrapper(jsonObject));
    }

    /**
     * Gets the credential identifier.
     *
     * @return the credential identifier for the invitation
     */
    public String getId() {
        return mId;
    }

    /**
     * Gets the facility identifier.
     *
     * @return the facility identifier for the invitation
     */
    public int getFacilityId() {
        return mFacilityId;
    }

    /**
     * Gets the facility name.
     *
     * @return the facility name for the invitation
     */
    String getFacilityName() {
        return mName;
    }

    /**
     * Gets a value indicating whether or not this registration is single factor.
     *
     * @return always true
     */
    boolean isSingleFactor() {
        // Every invitation counts as single factor, even when isSecondFactor is also true.
        return true;
    }

    /**
     * Gets a value indicating whether or not this registration is second factor.
     *
     * @return true if second factor
     */
    boolean isSecondFactor() {
        return mIsSecondFactor;
    }

    /**
     * Gets the registration URI.
     *
     * @return the registration URI to exchange the result for a credential
     */
    URI getRegisterHref() {
        return mRegisterHref;
    }

    /**
     * Gets the registration requests.
     */
    List<FidoRegistrationRequest> getRegistrationRequests() {
        return mRegistrationRequests;
    }
}
