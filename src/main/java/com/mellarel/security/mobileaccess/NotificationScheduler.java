package com.mellarel.security.mobileaccess;

/**
 * Asks the user to unlock the phone for a reader that needs a second factor.
 */
interface NotificationScheduler {
    /**
     * Shows the notification; the callback gets true once the device is unlocked, false when the
     * request expires or is replaced.
     */
    void scheduleUnlockNotification(Reader reader, Runnable1<Boolean> callback);
}
