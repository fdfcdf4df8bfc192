package com.mellarel.security.mobileaccess;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A link of the cloud's API: an object whose "href" is the URI to call.
 */
class Link {
    final URI href;

    Link(URI href) {
        this.href = href;
    }

    Link(JSONObject json) throws JSONException {
        try {
            href = new URI(json.getString("href"));
        } catch (URISyntaxException e) {
            throw new JSONException("Link href is not a valid URI: " + json.optString("href"));
        }
    }
}
