package com.mellarel.security.mobileaccess;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

/**
 * A link of the cloud's JSON: {"href": "..."}.
 */
class Link {
    final URI href;

    Link(URI href) {
        this.href = href;
    }

    Link(JSONObject json) throws JSONException {
        this(URI.create(json.getString("href")));
    }
}
