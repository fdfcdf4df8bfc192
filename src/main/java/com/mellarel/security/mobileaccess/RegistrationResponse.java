package com.mellarel.security.mobileaccess;

import java.net.URI;

import org.json.JSONObject;

/**
 * The cloud's answer to a registration: the credential's session link and any extra data the
 * site attaches to the credential ("extraData", an object).
 */
class RegistrationResponse {
    private final URI mSessionUri;
    private final JSONObject mExtraData;

    RegistrationResponse(JSONWrapper json) {
        mSessionUri = json.get("session").get("href").asURI();
        mExtraData = json.get("extraData").asJsonObject();
    }

    URI getSessionUri() {
        return mSessionUri;
    }

    JSONObject getExtraData() {
        return mExtraData;
    }
}
