package com.mellarel.security.mobileaccess;

import java.net.URI;

/**
 * The cloud's answer to a registration: the credential's session link and any extra data the
 * site attaches to the credential ("extraData", kept as its JSON text).
 */
class RegistrationResponse {
    private final URI mSessionUri;
    private final String mExtraData;

    RegistrationResponse(JSONWrapper json) {
        mSessionUri = json.get("session").get("href").asURI();
        mExtraData = json.get("extraData").exists() ? json.get("extraData").get().toString() : null;
    }

    URI getSessionUri() {
        return mSessionUri;
    }

    String getExtraData() {
        return mExtraData;
    }
}
