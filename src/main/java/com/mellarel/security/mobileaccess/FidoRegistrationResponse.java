/*
 * Wraps a UAF registration response, checking its shape once when built. It then hands out small
 * views of the header and of single assertions, which return null for absent fields.
 */
package com.mellarel.security.mobileaccess;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A UAF registration response: {"header": {..., "appID"}, "fcParams", "assertions": [{"assertion", ...}]}.
 */
class FidoRegistrationResponse {
    private final JSONObject mJson;

    /**
     * These lookups throw JSONException when header or assertions is missing or of the wrong type,
     * so the getters below can rely on both.
     */
    FidoRegistrationResponse(JSONObject json) throws JSONException {
        json.getJSONObject("header");
        json.getJSONArray("assertions");
        mJson = json;
    }

    Assertion getAssertion(int index) {
        // An index out of range yields a null object, so the Assertion's getValue returns null
        // rather than throwing.
        return new Assertion(mJson.optJSONArray("assertions").optJSONObject(index));
    }

    Header getHeader() {
        return new Header(mJson.optJSONObject("header"));
    }

    JSONObject toJson() {
        return mJson;
    }

    static class Assertion {
        private final JSONObject mJson;

        Assertion(JSONObject json) {
            mJson = json;
        }

        /** The base64url UAFV1TLV assertion. */
        String getValue() {
            return mJson == null ? null : mJson.optString("assertion", null);
        }
    }

    static class Header {
        private final JSONObject mJson;

        Header(JSONObject json) {
            mJson = json;
        }

        String getAppId() {
            return mJson == null ? null : mJson.optString("appID", null);
        }
    }
}
