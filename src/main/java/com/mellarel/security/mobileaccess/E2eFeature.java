package com.mellarel.security.mobileaccess;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session entrypoint's "e2e" object: the SHA-256 hash of the device's public key the cloud
 * holds (absent when it holds none), the link that takes the device's public key, and the link
 * that takes e2e updates.
 */
class E2eFeature {
    final byte[] keyHash;
    final Link key;
    final Link updates;

    E2eFeature(JSONObject json) throws JSONException {
        keyHash = json.has("keyHash") && !json.isNull("keyHash") ? Util.decodeBase64(json.getString("keyHash")) : null;
        JSONObject keyObject = json.optJSONObject("key");
        key = keyObject != null ? new Link(keyObject) : null;
        JSONObject updatesObject = json.optJSONObject("updates");
        updates = updatesObject != null ? new Link(updatesObject) : null;
    }
}
