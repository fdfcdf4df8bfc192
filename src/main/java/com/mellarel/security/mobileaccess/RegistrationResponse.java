/*
 * Extracts the session link and the extra data from a registration reply once, at construction.
 */
package com.mellarel.security.mobileaccess;

import java.net.URI;

/**
 * The cloud's answer to a registration: {"session": {"href"}, "extraData": {...}}.
 */
class RegistrationResponse {
    private final URI mSessionUri;
    private final String mExtraData;

    /**
     * Missing keys or a malformed href give a null URI through the null-safe chain. The extraData
     * value is kept as its JSON text, and it stays null when absent or JSON null.
     */
    RegistrationResponse(JSONWrapper json) {
        mSessionUri = json.get("session").get("href").asURI();
        Object extraData = json.get("extraData").get();
        mExtraData = extraData == null ? null : extraData.toString();
    }

    URI getSessionUri() {
        return mSessionUri;
    }

    String getExtraData() {
        return mExtraData;
    }
}
