package com.mellarel.security.mobileaccess;

import org.json.JSONObject;

/**
 * A site's e2e public key for the credential ("value", Base64), or its removal.
 */
class SiteE2eKeyUpdate {
    CloudItemUpdateType updateType;
    String format;
    byte[] value;
    int sourceSiteFacilityId;

    /**
     * Returns null when no update type is resolved, so callers must skip null results.
     */
    static SiteE2eKeyUpdate from(JSONObject update) {
        CloudItemUpdateType updateType = CloudItemUpdateType.from(update.optString("updateType"));
        if (updateType == null) {
            return null;
        }
        String format = update.has("format") ? update.optString("format") : null;
        byte[] value = update.has("value") ? Util.decodeBase64(update.optString("value")) : null;
        return new SiteE2eKeyUpdate(updateType, format, value, update.optInt("sourceSiteFacilityId", 0));
    }

    SiteE2eKeyUpdate(CloudItemUpdateType updateType, String format, byte[] value, int sourceSiteFacilityId) {
        this.updateType = updateType;
        this.format = format;
        this.value = value;
        this.sourceSiteFacilityId = sourceSiteFacilityId;
    }
}
