package com.mellarel.security.mobileaccess;

import java.util.Date;
import java.util.List;

public interface DigitalIdListener {
    /**
     * @param lastUpdated When the credentials were last synchronised with the cloud.
     */
    void onDigitalIdUpdated(List<DigitalId> addedOrUpdatedDigitalIds, List<String> removedDigitalIds, Date lastUpdated);
}
