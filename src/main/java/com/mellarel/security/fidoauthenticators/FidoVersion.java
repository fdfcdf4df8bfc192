/*
 * Holds a UAF protocol version as a major and minor number. Instances can be built directly, taken
 * from the 1.0 and 1.1 constants, or parsed from JSON, where both fields must be present integers.
 * They serialise back to JSON objects or arrays and compare by value, so they can be matched
 * against the constants or used as map keys.
 */
package com.mellarel.security.fidoauthenticators;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FidoVersion {

    final int major;
    final int minor;

    static final FidoVersion UAF_1_1 = new FidoVersion(1, 1);

    static final FidoVersion UAF_1_0 = new FidoVersion(1, 0);

    FidoVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    FidoVersion(final JSONWrapper json) throws JSONException {
        // A missing or non-integer field throws with the given message instead of defaulting.
        this.major = json.get("major").asIntOrThrow("version missing 'major', or of incorrect type");
        this.minor = json.get("minor").asIntOrThrow("version missing 'minor', or of incorrect type");
    }

    JSONObject toJson() throws JSONException {
        final JSONObject result = new JSONObject();
        result.put("major", major);
        result.put("minor", minor);
        return result;
    }

    /**
     * Output order follows the input array order.
     */
    static JSONArray toJsonArray(final FidoVersion[] items) throws JSONException {
        final JSONArray result = new JSONArray();
        for (FidoVersion item : items) {
            //noinspection UseBulkOperation
            result.put(item.toJson());
        }
        return result;
    }

    @Override
    public boolean equals(final Object other) {
        // Only another FidoVersion with the same major and minor is equal; null fails the
        // instanceof test.
        if (!(other instanceof FidoVersion)) {
            return false;
        }
        final FidoVersion otherFidoVersion = (FidoVersion) other;
        return this.major == otherFidoVersion.major &&
                this.minor == otherFidoVersion.minor;
    }

    @Override
    public int hashCode() {
        // Matches equals by mixing both numbers. For example, 1.1 gives (31 + 1) * 31 + 1 = 993
        // and 1.0 gives 992.
        int result = 31 + major;
        return (31 * result) + minor;
    }

}
