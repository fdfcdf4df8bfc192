/*
 * Holds one page of credential sync data from the server: one list of updates per category, plus a
 * link to the next page. The JSON constructor fills each list from an optional array and requires
 * the next link. The other constructors and factories build pages with only some lists filled.
 * syncCompleted tells the caller whether this page carried nothing in the categories it checks.
 */
package com.mellarel.security.mobileaccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MobileCredentialUpdate {
    /**
     * Lists start empty so the JSON constructor can append to them. The seven-argument constructor
     * replaces all but aperioKeys, which stays this fresh empty list because that constructor has
     * no parameter for it.
     */
    List<NotificationUpdate> notifications = new ArrayList<>();
    List<SaltoKeyUpdate> saltoKeys = new ArrayList<>();
    List<TotpSecretUpdate> totpSecrets = new ArrayList<>();
    List<DigitalIdUpdate> digitalIds = new ArrayList<>();
    List<SiteE2eKeyUpdate> siteE2eKeys = new ArrayList<>();
    List<SharedCredentialUpdate> sharedCredentials = new ArrayList<>();
    List<AperioKeyUpdate> aperioKeys = new ArrayList<>();
    /**
     * Link to the next page. The JSON constructor always sets it, while the other constructors
     * store whatever is passed, null included.
     */
    Link next;

    MobileCredentialUpdate(
            List<NotificationUpdate> notifications,
            List<SaltoKeyUpdate> saltoKeys,
            List<TotpSecretUpdate> totpSecrets,
            List<DigitalIdUpdate> digitalIds,
            List<SiteE2eKeyUpdate> siteE2eKeys,
            List<SharedCredentialUpdate> sharedCredentialKeys,
            Link next) {

        // The lists are stored by reference, not copied, so later changes to a caller's list show
        // up in this object.
        this.notifications = notifications;
        this.saltoKeys = saltoKeys;
        this.totpSecrets = totpSecrets;
        this.digitalIds = digitalIds;
        this.siteE2eKeys = siteE2eKeys;
        this.sharedCredentials = sharedCredentialKeys;
        this.next = next;
    }

    MobileCredentialUpdate(JSONObject json) throws JSONException {
        // Each array is optional: optJSONArray returns null for a missing key or a non-array
        // value, and that list then stays empty.
        JSONArray notificationsArray = json.optJSONArray("broadcastNotifications");
        if (notificationsArray != null) {
            for (int i = 0; i < notificationsArray.length(); i++) {
                // getJSONObject throws JSONException for a non-object element, which aborts the
                // whole constructor rather than skipping the entry.
                JSONObject notification = notificationsArray.getJSONObject(i);
                notifications.add(new NotificationUpdate(notification));
            }
        }

        JSONArray saltoKeysArray = json.optJSONArray("saltoKeys");
        if (saltoKeysArray != null) {
            for (int i = 0; i < saltoKeysArray.length(); i++) {
                // Each from factory may return null, and such entries are skipped, so a list can
                // be shorter than its JSON array; for example, three elements with one null result
                // give a list of two.
                SaltoKeyUpdate key = SaltoKeyUpdate.from(saltoKeysArray.getJSONObject(i));
                if (key != null) {
                    saltoKeys.add(key);
                }
            }
        }

        JSONArray totpSecretsArray = json.optJSONArray("totpSecrets");
        if (totpSecretsArray != null) {
            for (int i = 0; i < totpSecretsArray.length(); i++) {
                TotpSecretUpdate totpSecret = TotpSecretUpdate.from(totpSecretsArray.getJSONObject(i));
                if (totpSecret != null) {
                    totpSecrets.add(totpSecret);
                }
            }
        }

        JSONArray digitalIdsArray = json.optJSONArray("digitalIds");
        if (digitalIdsArray != null) {
            for (int i = 0; i < digitalIdsArray.length(); i++) {
                DigitalIdUpdate digitalId = DigitalIdUpdate.from(digitalIdsArray.getJSONObject(i));
                if (digitalId != null) {
                    digitalIds.add(digitalId);
                }
            }
        }

        JSONArray siteE2eKeysArray = json.optJSONArray("siteE2eKeys");
        if (siteE2eKeysArray != null) {
            for (int i = 0; i < siteE2eKeysArray.length(); i++) {
                SiteE2eKeyUpdate siteE2eKey = SiteE2eKeyUpdate.from(siteE2eKeysArray.getJSONObject(i));
                if (siteE2eKey != null) {
                    siteE2eKeys.add(siteE2eKey);
                }
            }
        }

        JSONArray sharedCredentialsArray = json.optJSONArray("sharedCredentials");
        if (sharedCredentialsArray != null) {
            for (int i = 0; i < sharedCredentialsArray.length(); i++) {
                SharedCredentialUpdate sharedCredential = SharedCredentialUpdate.from(sharedCredentialsArray.getJSONObject(i));
                if (sharedCredential != null) {
                    sharedCredentials.add(sharedCredential);
                }
            }
        }

        JSONArray aperioKeysArray = json.optJSONArray("aperioKeys");
        if (aperioKeysArray != null) {
            for (int i = 0; i < aperioKeysArray.length(); i++) {
                AperioKeyUpdate aperioKey = AperioKeyUpdate.from(aperioKeysArray.getJSONObject(i));
                if (aperioKey != null) {
                    aperioKeys.add(aperioKey);
                }
            }
        }

        // Unlike the arrays, "next" is required: a missing key or a non-object value throws
        // JSONException after all the lists are filled.
        next = new Link(json.getJSONObject("next"));
    }

    /**
     * Builds a page with no updates and only a next link. Collections.emptyList is immutable, so
     * adding to these lists later throws UnsupportedOperationException.
     */
    MobileCredentialUpdate(Link next) {
        this(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                next);
    }

    /**
     * Page carrying only the given broadcast notifications; every other list passed in is empty
     * and immutable.
     */
    static MobileCredentialUpdate notificationUpdates(List<NotificationUpdate> updates, Link next) {
        return new MobileCredentialUpdate(updates, Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), next);
    }

    static MobileCredentialUpdate saltoKeyUpdate(List<SaltoKeyUpdate> updates, Link next) {
        return new MobileCredentialUpdate(Collections.emptyList(), updates, Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), next);
    }

    /**
     * True only when the notification, Salto key, TOTP secret, digital ID, site E2E key and shared
     * credential lists are all empty.
     */
    public boolean syncCompleted() {
        return notifications.isEmpty()
                && saltoKeys.isEmpty()
                && totpSecrets.isEmpty()
                && digitalIds.isEmpty()
                && siteE2eKeys.isEmpty()
                && sharedCredentials.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MobileCredentialUpdate)) {
            return false;
        }

        MobileCredentialUpdate other = (MobileCredentialUpdate) o;
        // Lists compare element by element in order through List.equals, and the next link
        // compares by its href string.
        return notifications.equals(other.notifications)
                && saltoKeys.equals(other.saltoKeys)
                && totpSecrets.equals(other.totpSecrets)
                && digitalIds.equals(other.digitalIds)
                && siteE2eKeys.equals(other.siteE2eKeys)
                && sharedCredentials.equals(other.sharedCredentials)
                && next.href.equals(other.next.href);
    }

    @Override
    public int hashCode() {
        // Combines the same fields with the usual multiply-by-31 pattern, and a null next or href
        // adds 0. Worked example: six empty lists (hash 1 each) give 1, 32, 993, 30784, 954305,
        // 29583456, and a null next then gives 31 × 29583456 = 917087136.
        int result = notifications.hashCode();
        result = 31 * result + saltoKeys.hashCode();
        result = 31 * result + totpSecrets.hashCode();
        result = 31 * result + digitalIds.hashCode();
        result = 31 * result + siteE2eKeys.hashCode();
        result = 31 * result + sharedCredentials.hashCode();
        result = 31 * result + (next == null || next.href == null ? 0 : next.href.hashCode());
        return result;
    }
}
