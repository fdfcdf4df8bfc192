/*
 * Holds one app id with the key ids registered under it, built from persisted registrations and
 * written in the JSON shape the ASM returns. fromPersistedRegistrations copies only the key ids
 * and leaves the key handle packets behind. It keeps the input order, both across registrations
 * and within each one.
 */
package com.mellarel.security.fidoauthenticators;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ASM AppRegistration: {"appID", "keyIDs": [...]}.
 */
class FidoASMAppRegistration {
    final String appID;
    final String[] keyIDs;

    FidoASMAppRegistration(String appID, String[] keyIDs) {
        this.appID = appID;
        this.keyIDs = keyIDs;
    }

    /**
     * Empty input yields an empty array. A registration with no key handles still yields an entry,
     * with empty keyIDs.
     */
    static FidoASMAppRegistration[] fromPersistedRegistrations(FidoASMPersistenceAppRegistration[] registrations) {
        FidoASMAppRegistration[] result = new FidoASMAppRegistration[registrations.length];
        for (int i = 0; i < registrations.length; i++) {
            String[] keyIDs = new String[registrations[i].keyHandles.length];
            for (int j = 0; j < keyIDs.length; j++) {
                keyIDs[j] = registrations[i].keyHandles[j].keyID;
            }
            result[i] = new FidoASMAppRegistration(registrations[i].appID, keyIDs);
        }
        return result;
    }

    JSONObject toJson() throws JSONException {
        JSONArray ids = new JSONArray();
        for (String keyID : keyIDs) {
            ids.put(keyID);
        }
        // keyIDs stays a JSON array even when empty: {"appID":"a","keyIDs":[]}.
        return new JSONObject().put("appID", appID).put("keyIDs", ids);
    }
}
