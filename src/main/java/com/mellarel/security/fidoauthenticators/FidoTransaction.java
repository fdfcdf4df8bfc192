package com.mellarel.security.fidoauthenticators;

import org.json.JSONException;

/**
 * A UAF transaction: {"contentType", "content", "tcDisplayPNGCharacteristics"}; passed on as given.
 */
class FidoTransaction {
    final String contentType;
    final String content;

    FidoTransaction(JSONWrapper json) throws JSONException {
        contentType = json.get("contentType").asStringOrThrow("transaction contentType missing");
        content = json.get("content").asStringOrThrow("transaction content missing");
    }
}
