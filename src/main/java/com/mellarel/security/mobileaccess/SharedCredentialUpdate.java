package com.mellarel.security.mobileaccess;

import org.json.JSONObject;

/**
 * A credential shared with another site, revoked there: {"updateType", "credentialId", "facilityId"}.
 */
class SharedCredentialUpdate {
    final CloudItemUpdateType updateType;
    /** The shared credential's id (Base64). */
    final String credentialId;
    /** The facility where it was revoked. */
    final int revokedFacilityId;

    private SharedCredentialUpdate(JSONObject update, CloudItemUpdateType updateType) {
        this.updateType = updateType;
        this.credentialId = update.optString("credentialId", null);
        this.revokedFacilityId = update.optInt("facilityId", 0);
    }

    /**
     * @return The update, or null when its updateType is missing or unknown (nothing to do).
     */
    static SharedCredentialUpdate from(JSONObject update) {
        CloudItemUpdateType updateType = CloudItemUpdateType.from(update.optString("updateType"));
        return updateType == null ? null : new SharedCredentialUpdate(update, updateType);
    }
}
