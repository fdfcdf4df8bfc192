package com.mellarel.security.mobileaccess;

/**
 * Asks the user to unlock the phone for a reader, and reports whether that happened in time.
 */
interface NotificationScheduler {
    void scheduleUnlockNotification(Reader reader, Runnable1<Boolean> callback);
}
