package com.mellarel.security.fidoauthenticators;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A UAF message header: {"upv", "op", "appID", "serverData", "exts"}. resolvedAppID is the app id
 * the client settles on (the facet id when the request gives none).
 */
class FidoUAFHeader {
    final FidoVersion upv;
    final String op;
    final String appID;
    final String serverData;
    final FidoExtension[] exts;
    String resolvedAppID;

    FidoUAFHeader(JSONWrapper json) throws FidoUAFException {
        try {
            upv = new FidoVersion(json.get("upv"));
            op = json.get("op").asStringOrThrow("header.op missing");
            appID = json.get("appID").asString();
            serverData = json.get("serverData").asString();
            exts = FidoExtension.parseArray(json.get("exts"));
        } catch (JSONException e) {
            throw new FidoUAFException(FidoUAFErrorCode.PROTOCOL_ERROR, e);
        }
    }

    /**
     * The header of a response: the request's, with the app id the client used.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject()
                .put("upv", upv.toJson())
                .put("op", op)
                .put("appID", resolvedAppID != null ? resolvedAppID : appID);
        if (serverData != null) {
            json.put("serverData", serverData);
        }
        if (exts != null) {
            JSONArray array = new JSONArray();
            for (FidoExtension ext : exts) {
                array.put(new JSONObject().put("id", ext.id).put("data", ext.data).put("fail_if_unknown", ext.fail_if_unknown));
            }
            json.put("exts", array);
        }
        return json;
    }
}
