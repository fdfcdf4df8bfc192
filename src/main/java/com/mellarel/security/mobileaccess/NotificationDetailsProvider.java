/*
 * Supplies the notification content to show for a given reader.
 */
package com.mellarel.security.mobileaccess;

interface NotificationDetailsProvider {
    NotificationDetails getNotificationDetails(Reader reader);
}
