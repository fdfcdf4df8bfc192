/*
 * Immutable value carrying the channel id, icon, title, body and tap intent of one unlock
 * notification. Each field is set once in the constructor and only read through the getters.
 */
package com.mellarel.security.mobileaccess;

import android.app.PendingIntent;

/**
 * What an unlock notification shows and opens.
 */
class NotificationDetails {
    private final String mNotificationChannel;
    private final int mIcon;
    private final String mTitle;
    private final String mBody;
    private final PendingIntent mNotificationIntent;

    /**
     * No argument is checked, so a null passed in is stored and later returned as null.
     */
    NotificationDetails(String notificationChannel, int icon, String title, String body, PendingIntent notificationIntent) {
        mNotificationChannel = notificationChannel;
        mIcon = icon;
        mTitle = title;
        mBody = body;
        mNotificationIntent = notificationIntent;
    }

    String getNotificationChannel() {
        return mNotificationChannel;
    }

    int getIcon() {
        return mIcon;
    }

    String getTitle() {
        return mTitle;
    }

    String getBody() {
        return mBody;
    }

    PendingIntent getNotificationIntent() {
        return mNotificationIntent;
    }
}
