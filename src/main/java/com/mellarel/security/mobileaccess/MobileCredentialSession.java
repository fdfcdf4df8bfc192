/*
 * Holds the server links attached to a mobile credential session, built either from given values
 * or from a JSON object.
 */
package com.mellarel.security.mobileaccess;

import org.json.JSONException;
import org.json.JSONObject;

class MobileCredentialSession {
    /**
     * The link to delete the credential.
     */
    final Link delete;

    /**
     * The link to get updates.
     */
    final Link updates;

    /**
     * The link to update the notification token.
     */
    final Link notificationToken;

    final E2eFeature e2e;

    MobileCredentialSession(Link delete, Link updates, Link notificationToken, E2eFeature e2e) {
        this.delete = delete;
        this.updates = updates;
        this.notificationToken = notificationToken;
        this.e2e = e2e;
    }

    /**
     * "delete" and "updates" are required, because getJSONObject throws JSONException when a key
     * is missing or not an object; "notificationToken" and "e2e" are optional, and their fields
     * stay null in that case because optJSONObject returns null.
     */
    MobileCredentialSession(JSONObject json) throws JSONException {
        delete = new Link(json.getJSONObject("delete"));
        updates = new Link(json.getJSONObject("updates"));

        JSONObject notificationTokenObject = json.optJSONObject("notificationToken");
        notificationToken = notificationTokenObject != null ? new Link(notificationTokenObject) : null;

        JSONObject e2eObject = json.optJSONObject("e2e");
        if (e2eObject != null) {
            e2e = new E2eFeature(e2eObject);
        } else {
            e2e = null;
        }
    }
}
