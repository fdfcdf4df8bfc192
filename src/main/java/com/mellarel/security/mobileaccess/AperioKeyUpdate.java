package com.mellarel.security.mobileaccess;

import org.json.JSONObject;

class AperioKeyUpdate {
    CloudItemUpdateType updateType;
    String format;
    byte[] value;
    int sourceSiteFacilityId;

    /**
     * Returns null when no update type is resolved, so callers must skip null results. "value" is
     * Base64 in the JSON; an absent facility id becomes 0.
     */
    static AperioKeyUpdate from(JSONObject update) {
        CloudItemUpdateType updateType = CloudItemUpdateType.from(update.optString("updateType"));
        if (updateType == null) {
            return null;
        }
        String format = update.has("format") ? update.optString("format") : null;
        byte[] value = update.has("value") ? Util.decodeBase64(update.optString("value")) : null;
        return new AperioKeyUpdate(updateType, format, value, update.optInt("sourceSiteFacilityId", 0));
    }

    AperioKeyUpdate(CloudItemUpdateType updateType, String format, byte[] value, int sourceSiteFacilityId) {
        this.updateType = updateType;
        this.format = format;
        this.value = value;
        this.sourceSiteFacilityId = sourceSiteFacilityId;
    }
}
