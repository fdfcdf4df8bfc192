/*
 * Immutable set of notification channel ids and pending intents that the app passes to
 * MobileAccessProvider.configure; the SDK reads them back through the getters. The four-argument
 * constructor delegates to the five-argument one with a null push channel, so
 * getPushNotificationsChannelId then returns null. No argument is checked, so any null passed in
 * is returned unchanged by its getter.
 */
package com.mellarel.security.mobileaccess;

import android.app.PendingIntent;

/**
 * The notification channels and the intents that the SDK's own notifications (unlock your phone,
 * Bluetooth foreground service, push notifications) use.
 */
public class NotificationsConfiguration {
    /**
     * This is null when the object was built with the four-argument constructor, so code that
     * reads it has to handle a missing push channel.
     */
    private final String mPushNotificationsChannelId;
    private final String mUnlockNotificationChannelId;
    private final PendingIntent mUnlockNotificationIntent;
    private final String mBleForegroundServiceNotificationChannelId;
    private final PendingIntent mBleForegroundServiceNotificationIntent;

    /**
     * Without a push notifications channel.
     */
    public NotificationsConfiguration(String unlockNotificationChannelId, PendingIntent unlockNotificationIntent,
                                      String bleForegroundServiceNotificationChannelId,
                                      PendingIntent bleForegroundServiceNotificationIntent) {
        this(null, unlockNotificationChannelId, unlockNotificationIntent,
                bleForegroundServiceNotificationChannelId, bleForegroundServiceNotificationIntent);
    }

    /**
     * Argument order: push channel id first, then the unlock channel id and intent, then the
     * Bluetooth foreground service channel id and intent. The first two are both Strings, so
     * swapping them still compiles.
     */
    public NotificationsConfiguration(String pushNotificationsChannelId,
                                      String unlockNotificationChannelId, PendingIntent unlockNotificationIntent,
                                      String bleForegroundServiceNotificationChannelId,
                                      PendingIntent bleForegroundServiceNotificationIntent) {
        mPushNotificationsChannelId = pushNotificationsChannelId;
        mUnlockNotificationChannelId = unlockNotificationChannelId;
        mUnlockNotificationIntent = unlockNotificationIntent;
        mBleForegroundServiceNotificationChannelId = bleForegroundServiceNotificationChannelId;
        mBleForegroundServiceNotificationIntent = bleForegroundServiceNotificationIntent;
    }

    public String getPushNotificationsChannelId() {
        return mPushNotificationsChannelId;
    }

    public String getUnlockNotificationChannelId() {
        return mUnlockNotificationChannelId;
    }

    public PendingIntent getUnlockNotificationIntent() {
        return mUnlockNotificationIntent;
    }

    public String getBleForegroundServiceNotificationChannelId() {
        return mBleForegroundServiceNotificationChannelId;
    }

    public PendingIntent getBleForegroundServiceNotificationIntent() {
        return mBleForegroundServiceNotificationIntent;
    }
}
