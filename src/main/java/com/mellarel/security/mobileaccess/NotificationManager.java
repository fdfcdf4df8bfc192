package com.mellarel.security.mobileaccess;

/**
 * The device's notification settings and the push token form the cloud expects.
 */
interface NotificationManager {
    boolean areNotificationsEnabled();

    boolean isNotificationChannelEnabled(String channelId);

    /** The push token as the cloud takes it (prefixed for the app). */
    String encodeFirebaseToken(String firebaseToken);
}
