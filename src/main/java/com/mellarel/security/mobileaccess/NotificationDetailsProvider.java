package com.mellarel.security.mobileaccess;

/**
 * Builds the unlock notification's content for a reader.
 */
interface NotificationDetailsProvider {
    NotificationDetails getNotificationDetails(Reader reader);
}
