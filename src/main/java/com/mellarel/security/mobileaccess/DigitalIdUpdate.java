package com.mellarel.security.mobileaccess;

import org.json.JSONObject;

/**
 * A digital ID card for the credential ("value", Base64, e2e encrypted when "format" is given),
 * or its removal.
 */
class DigitalIdUpdate {
    CloudItemUpdateType updateType;
    String format;
    byte[] value;
    int sourceSiteFacilityId;

    /**
     * Returns null when no update type is resolved, so callers must skip null results.
     */
    static DigitalIdUpdate from(JSONObject update) {
        CloudItemUpdateType updateType = CloudItemUpdateType.from(update.optString("updateType"));
        if (updateType == null) {
            return null;
        }
        String format = update.has("format") ? update.optString("format") : null;
        byte[] value = update.has("value") ? Util.decodeBase64(update.optString("value")) : null;
        return new DigitalIdUpdate(updateType, format, value, update.optInt("sourceSiteFacilityId", 0));
    }

    DigitalIdUpdate(CloudItemUpdateType updateType, String format, byte[] value, int sourceSiteFacilityId) {
        this.updateType = updateType;
        this.format = format;
        this.value = value;
        this.sourceSiteFacilityId = sourceSiteFacilityId;
    }
}
