/*
 * Receives the site public keys that were added or updated, and those removed.
 */
package com.mellarel.security.mobileaccess;

import java.util.List;

public interface E2eEncryptionListener {
    void onSiteE2eKeyReceived(List<SiteE2eKey> addedOrUpdatedSiteE2eKeys, List<SiteE2eKey> removedSiteE2eKeys);
}
