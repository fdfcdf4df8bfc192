package com.mellarel.security.mobileaccess;

import java.util.List;

/**
 * Site E2E keys a page of credential updates added, changed or removed.
 */
class SiteE2eKeyUpdateEvent {
    final List<SiteE2eKey> addedOrUpdatedSiteE2eKeys;
    final List<SiteE2eKey> removedSiteE2eKeys;

    SiteE2eKeyUpdateEvent(List<SiteE2eKey> addedOrUpdatedSiteE2eKeys, List<SiteE2eKey> removedSiteE2eKeys) {
        this.addedOrUpdatedSiteE2eKeys = addedOrUpdatedSiteE2eKeys;
        this.removedSiteE2eKeys = removedSiteE2eKeys;
    }
}
