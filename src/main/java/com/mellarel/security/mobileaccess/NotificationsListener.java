package com.mellarel.security.mobileaccess;

import java.util.Collection;

public interface NotificationsListener {
    /**
     * @param notifications All stored notifications.
     */
    void onNotificationsUpdated(Collection<Notification> notifications);
}
