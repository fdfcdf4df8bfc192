package com.mellarel.security.mobileaccess;

import java.util.List;

public interface E2eEncryptionListener {
    /**
     * @param addedOrUpdatedSiteE2eKeys the site keys received for credentials
     * @param removedSiteE2eKeys        the site keys removed
     */
    void onSiteE2eKeyReceived(List<SiteE2eKey> addedOrUpdatedSiteE2eKeys, List<SiteE2eKey> removedSiteE2eKeys);
}
