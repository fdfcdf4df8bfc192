package com.mellarel.security.mobileaccess;

import org.json.JSONObject;

class TotpSecretUpdate {
    CloudItemUpdateType updateType;
    String format;
    byte[] value;

    /**
     * Returns null when no update type is resolved, so callers must skip null results. "value" is
     * Base64 in the JSON.
     */
    static TotpSecretUpdate from(JSONObject update) {
        CloudItemUpdateType updateType = CloudItemUpdateType.from(update.optString("updateType"));
        if (updateType == null) {
            return null;
        }
        String format = update.has("format") ? update.optString("format") : null;
        byte[] value = update.has("value") ? Util.decodeBase64(update.optString("value")) : null;
        return new TotpSecretUpdate(updateType, format, value);
    }

    TotpSecretUpdate(CloudItemUpdateType updateType, String format, byte[] value) {
        this.updateType = updateType;
        this.format = format;
        this.value = value;
    }
}
