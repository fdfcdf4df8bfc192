package com.mellarel.security.mobileaccess;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The entry point's end-to-end encryption feature: {"keyHash": Base64 SHA-256 of the device key
 * the cloud holds, "key": {"href"} where the device key is posted, "updates": {"href"} where queued
 * E2E updates are posted}.
 */
class E2eFeature {
    final byte[] keyHash;
    final Link updates;
    final Link key;

    E2eFeature(JSONObject json) throws JSONException {
        keyHash = json.has("keyHash") ? Util.decodeBase64(json.getString("keyHash")) : null;
        JSONObject updatesObject = json.optJSONObject("updates");
        updates = updatesObject != null ? new Link(updatesObject) : null;
        JSONObject keyObject = json.optJSONObject("key");
        key = keyObject != null ? new Link(keyObject) : null;
    }
}
