/*
 * One notification as carried in a credential update, built either from JSON or directly from
 * fields, and compared by value.
 */
package com.mellarel.security.mobileaccess;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class NotificationUpdate {
    String title;
    String body;
    Date occurrenceTime;
    
    NotificationUpdate(JSONObject json) throws JSONException {
        // optString yields an empty string for a missing key, so a missing title or body never
        // becomes null here.
        title = json.optString("title");
        body = json.optString("body");
        try {
            occurrenceTime = DateUtils.ParseUtcDateTime(json.optString("occurrenceTime"));
        } catch (ParseException e) {
            // A ParseException is rethrown as JSONException, so callers handle a single exception
            // type for a bad payload.
            throw new JSONException("Malformed JSON received for " + "occurrenceTime");
        }
    }

    NotificationUpdate(String title, String body, Date occurrenceTime) {
        this.title = title;
        this.body = body;
        this.occurrenceTime = occurrenceTime;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NotificationUpdate)) {
            return false;
        }
        final NotificationUpdate other = (NotificationUpdate)obj;

        // All three fields must be non-null; the field constructor does not check this, and a null
        // field makes equals or hashCode throw NullPointerException.
        return title.equals(other.title) &&
            body.equals(other.body) &&
            occurrenceTime.equals(other.occurrenceTime);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + title.hashCode();
        hash = 31 * hash + body.hashCode();
        hash = 31 * hash + occurrenceTime.hashCode();
        return hash;
    }
}
