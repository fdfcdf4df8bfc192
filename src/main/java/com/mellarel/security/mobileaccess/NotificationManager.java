package com.mellarel.security.mobileaccess;

/**
 * The device's notification settings as the SDK needs them, and the push token's cloud form.
 */
interface NotificationManager {
    boolean areNotificationsEnabled();

    boolean isNotificationChannelEnabled(String channelId);

    /**
     * @return the token as the cloud expects it, prefixed with this app's notification name.
     */
    String encodeFirebaseToken(String firebaseToken);
}
