package com.mellarel.security.mobileaccess;

import java.util.Date;

public interface DigitalIdListener {
    /**
     * @param addedOrUpdatedDigitalId a new or changed digital ID, or null
     * @param removedDigitalId        a digital ID that was removed, or null
     * @param lastUpdatedTime         when the SDK last synced with the cloud
     */
    void onDigitalIdUpdated(DigitalId addedOrUpdatedDigitalId, DigitalId removedDigitalId, Date lastUpdatedTime);
}
