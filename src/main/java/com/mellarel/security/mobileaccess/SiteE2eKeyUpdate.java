package com.mellarel.security.mobileaccess;

import org.json.JSONObject;

/**
 * A site's end-to-end public key (value: X9.62 uncompressed P-256): {"updateType", "value", "format", "sourceSiteFacilityId"}.
 */
class SiteE2eKeyUpdate {
    final CloudItemUpdateType updateType;
    /** The item, decoded from the update's Base64 "value"; null when absent. */
    final byte[] value;
    /** How value is encoded, e.g. "totpSecretAsn1-v1/ecies-v1"; null when absent. */
    final String format;
    final int sourceSiteFacilityId;

    private SiteE2eKeyUpdate(JSONObject update, CloudItemUpdateType updateType) {
        this.updateType = updateType;
        this.value = update.has("value") ? Util.decodeBase64(update.optString("value")) : null;
        this.format = update.has("format") ? update.optString("format") : null;
        this.sourceSiteFacilityId = update.optInt("sourceSiteFacilityId", 0);
    }

    /**
     * @return The update, or null when its updateType is missing or unknown (nothing to do).
     */
    static SiteE2eKeyUpdate from(JSONObject update) {
        CloudItemUpdateType updateType = CloudItemUpdateType.from(update.optString("updateType"));
        return updateType == null ? null : new SiteE2eKeyUpdate(update, updateType);
    }
}
