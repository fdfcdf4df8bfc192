package com.mellarel.security.fidoauthenticators;

import org.json.JSONObject;

/**
 * The TLS channel binding of a final challenge; this client has no TLS data to bind, so it is empty.
 */
class FidoUAFChannelBinding {
    JSONObject toJson() {
        return new JSONObject();
    }
}
