/*
 * Turns one JSON key update into a package-private record holding the server id, update type,
 * value, times, name, format and source site facility id. from returns null when
 * CloudItemUpdateType.from yields no type, and leaves absent optional fields null. isE2eEncrypted
 * reports whether a format was supplied.
 */
package com.mellarel.security.mobileaccess;

import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

class SaltoKeyUpdate {
    UUID saltoServerId;
    CloudItemUpdateType updateType;
    String name;
    String format;
    Date issueTime;
    Date expiryTime;
    int sourceSiteFacilityId;
    String value;

    public static SaltoKeyUpdate from(JSONObject update) {
        // The server id is parsed before the update type is checked. An absent or malformed id
        // therefore makes UUID.fromString throw IllegalArgumentException, even for an update that
        // would otherwise return null.
        UUID saltoServerId = UUID.fromString(update.optString("saltoServerId"));
        CloudItemUpdateType updateType = CloudItemUpdateType.from(update.optString("updateType"));
        int sourceSiteFacilityId = update.optInt("sourceSiteFacilityId", 0);
        if (updateType == null) {
            // No update to make
            return null;
        }

        String value = update.has("value") ? update.optString("value") : null;

        String name = update.has("name") ? update.optString("name") : null;

        // A time that fails to parse is left null, just as when the field is absent, so later code
        // cannot tell the two cases apart.
        Date issueTime = null;
        if (update.has("issueTime")) {
            try {
                issueTime = DateUtils.ParseUtcDateTime(update.optString("issueTime"));
            } catch (ParseException e) {
                // Nothing we can do here
            }
        }
        Date expiryTime = null;
        if (update.has("expiryTime")) {
            try {
                expiryTime = DateUtils.ParseUtcDateTime(update.optString("expiryTime"));
            } catch (ParseException e) {
                // Nothing we can do here
            }
        }
        String format = null;
        if (update.has("format")) {
            format = update.optString("format");
        }

        return new SaltoKeyUpdate(saltoServerId, updateType, value, issueTime, expiryTime,
                name, format, sourceSiteFacilityId);
    }

    SaltoKeyUpdate(UUID saltoServerId, CloudItemUpdateType updateType, String value,
                   Date issueTime, Date expiryTime, String name, String format,
                   int sourceSiteFacilityId) {
        this.saltoServerId = saltoServerId;
        this.updateType = updateType;
        this.value = value;
        this.name = name;
        this.issueTime = issueTime;
        this.expiryTime = expiryTime;
        this.format = format;
        this.sourceSiteFacilityId = sourceSiteFacilityId;
    }

    /**
     * True whenever the JSON had a format key, whatever its content, because from keeps any format
     * string that is present.
     */
    boolean isE2eEncrypted() {
        return format != null;
    }
}
