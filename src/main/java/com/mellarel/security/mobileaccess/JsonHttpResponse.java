package com.mellarel.security.mobileaccess;

import org.json.JSONObject;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * A response whose body was parsed as a JSON object (null when the body was empty); the body
 * bytes are the object's text.
 */
class JsonHttpResponse extends HttpResponse {
    private final JSONObject mJson;

    JsonHttpResponse(URI uri, int statusCode, JSONObject json, Map<String, List<String>> headers) {
        super(uri, statusCode, json != null ? json.toString().getBytes(StandardCharsets.UTF_8) : new byte[0], headers);
        mJson = json;
    }

    JSONObject getJson() {
        return mJson;
    }
}
