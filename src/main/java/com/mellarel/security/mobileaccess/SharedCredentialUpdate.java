package com.mellarel.security.mobileaccess;

import org.json.JSONObject;

/**
 * A site that shares the credential ("facilityId") starts sharing it (addOrUpdate) or revokes
 * it (delete).
 */
class SharedCredentialUpdate {
    CloudItemUpdateType updateType;
    int facilityId;

    /**
     * Returns null when no update type or facility id is given, so callers must skip null results.
     */
    static SharedCredentialUpdate from(JSONObject update) {
        CloudItemUpdateType updateType = CloudItemUpdateType.from(update.optString("updateType"));
        if (updateType == null || !update.has("facilityId")) {
            return null;
        }
        return new SharedCredentialUpdate(updateType, update.optInt("facilityId"));
    }

    SharedCredentialUpdate(CloudItemUpdateType updateType, int facilityId) {
        this.updateType = updateType;
        this.facilityId = facilityId;
    }
}
