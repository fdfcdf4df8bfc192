/*
 * Parses the optional exts array of a UAF header into extension records, which FidoUAFHeader later
 * writes back out.
 */
package com.mellarel.security.fidoauthenticators;

import org.json.JSONException;

import java.util.Collection;

/**
 * A UAF extension: {"id", "data", "fail_if_unknown"}.
 */
class FidoExtension {
    final String id;
    final String data;
    final boolean fail_if_unknown;

    private FidoExtension(String id, String data, boolean failIfUnknown) {
        this.id = id;
        this.data = data;
        this.fail_if_unknown = failIfUnknown;
    }

    /**
     * @return The extensions of an "exts" array, or null when there is none.
     */
    static FidoExtension[] parseArray(JSONWrapper json) throws JSONException {
        // An absent or JSON-null exts gives null, while an empty array gives a zero-length array
        // that the header echoes as [].
        if (!json.exists()) {
            return null;
        }
        Collection<JSONWrapper> items = json.asCollectionOrThrow("exts is not an array");
        FidoExtension[] extensions = new FidoExtension[items.size()];
        int i = 0;
        for (JSONWrapper item : items) {
            // Only a JSON boolean true sets fail_if_unknown; a missing value or the string "true"
            // reads as false.
            Object failIfUnknown = item.get("fail_if_unknown").get();
            extensions[i++] = new FidoExtension(item.get("id").asStringOrThrow("extension id missing"),
                    item.get("data").asString(), Boolean.TRUE.equals(failIfUnknown));
        }
        return extensions;
    }
}
