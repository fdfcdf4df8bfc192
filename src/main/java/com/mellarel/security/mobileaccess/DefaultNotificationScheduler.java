/*
 * Shows one unlock-request notification at a time, for the reader that needs two-factor access. It
 * wakes the screen and then waits up to ten seconds for the user-present broadcast. Exactly one of
 * three things ends the wait: the user unlocks, the timer runs out, or a request for a different
 * reader replaces this one. Each of these goes through cancelUnlockNotification, which removes the
 * notification, calls the stored callback once (true only for an unlock), and releases the
 * receiver, the timer and the wake lock. All of this is expected on the main thread.
 */
package com.mellarel.security.mobileaccess;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.mellarel.rx.Observable;
import com.mellarel.rx.Subscription;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

class DefaultNotificationScheduler implements NotificationScheduler {

    private static final int UNLOCK_NOTIFICATION_ID = 52000;
    /**
     * Used as both the wake-lock timeout and the expiry timer, so the screen stays on only while
     * the request can still be answered.
     */
    private static final long UNLOCK_NOTIFICATION_DURATION_MS = 10 * 1000L;

    private final Context mApplicationContext;
    private final Environment mEnvironment;
    private final NotificationDetailsProvider mNotificationDetailsProvider;

    @Nullable
    private Runnable1<Boolean> mOnDeviceUnlockCallback;

    @Nullable
    private Reader mUnlockReader;

    @Nullable
    private Subscription mDeviceUnlockedReceiverSubscription;

    @Nullable
    private PowerManager.WakeLock mWakeLock;

    @Nullable
    private Subscription mExpiryTimerSubscription;

    public DefaultNotificationScheduler(Context applicationContext,
                                        Environment environment,
                                        NotificationDetailsProvider notificationDetailsProvider) {
        mApplicationContext = applicationContext.getApplicationContext();
        mEnvironment = environment;
        mNotificationDetailsProvider = notificationDetailsProvider;
    }

    /**
     * A request counts as new unless both its name and its id match the reader already waiting;
     * the first request ever always counts.
     */
    private boolean shouldUpdateNotification(final Reader reader) {
        if (mUnlockReader == null) {
            return true;
        }

        // If the name of the reader changes then update the notification
        if (!Objects.equals(reader.getName(), mUnlockReader.getName())) {
            return true;
        }

        // If the new reader is a different device entirely but has the same verbose name then
        // allow the notification to get updated
        return !Objects.equals(reader.getId(), mUnlockReader.getId());
    }

    @Override
    public void scheduleUnlockNotification(final Reader reader, final Runnable1<Boolean> callback) {
        Util.verifyMainThread();
        // A repeated request for the same reader returns straight away, and its callback is
        // neither stored nor called; the first request's callback is the one that will be
        // answered.
        if (!shouldUpdateNotification(reader)) {
            return;
        }

        // A request that is being replaced is ended with false, so its caller sees it as not
        // unlocked.
        cancelUnlockNotification(false);

        // Store a reference to the reader so that we can ignore other readers that might wake up
        // whilst we're waiting for the 2FA notification
        mUnlockReader = reader;
        // Store the callback which will be called when the notification is dismissed due to user
        // action or expiring
        mOnDeviceUnlockCallback = callback;

        final PowerManager powerManager = (PowerManager)mApplicationContext.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "mobileconnect:unlockRequest");
            // The timed acquire lets the lock lapse after ten seconds even if
            // cancelUnlockNotification never runs.
            mWakeLock.acquire(UNLOCK_NOTIFICATION_DURATION_MS);
        }

        final android.app.NotificationManager notificationManager = (android.app.NotificationManager)mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            final NotificationDetails notificationDetails = mNotificationDetailsProvider.getNotificationDetails(reader);

            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mApplicationContext, notificationDetails.getNotificationChannel());
            notificationBuilder.setSmallIcon(notificationDetails.getIcon())
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentTitle(notificationDetails.getTitle())
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setContentText(notificationDetails.getBody());
            final PendingIntent contentIntent = notificationDetails.getNotificationIntent();
            if (contentIntent != null) {
                notificationBuilder.setContentIntent(contentIntent);
            }
            notificationManager.notify(UNLOCK_NOTIFICATION_ID, notificationBuilder.build());
        }

        // The receiver unsubscribes itself before cancelling, then reports true, meaning the
        // device was unlocked.
        mDeviceUnlockedReceiverSubscription = mEnvironment.addBroadcastReceiver(Intent.ACTION_USER_PRESENT, (context, intent) -> {
            if (mDeviceUnlockedReceiverSubscription != null) {
                mDeviceUnlockedReceiverSubscription.unsubscribe();
                mDeviceUnlockedReceiverSubscription = null;
            }
            cancelUnlockNotification(true);
        });
        mExpiryTimerSubscription = Observable.timer(UNLOCK_NOTIFICATION_DURATION_MS, TimeUnit.MILLISECONDS)
                .observeOn(Clock.wrap(AndroidMainThreadScheduler.instance()))
                .subscribe(__ -> {
                    cancelUnlockNotification(false);
                });
    }

    private void cancelUnlockNotification(boolean wasDeviceUnlocked) {
        Util.verifyMainThread();
        final android.app.NotificationManager notificationManager = (android.app.NotificationManager)mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification is only removed while a reader is still waiting, so cancelling a second
        // time does nothing here.
        if (notificationManager != null && mUnlockReader != null) {
            notificationManager.cancel(UNLOCK_NOTIFICATION_ID);
            mUnlockReader = null;
        }

        if (mOnDeviceUnlockCallback != null) {
            mOnDeviceUnlockCallback.call(wasDeviceUnlocked);
            mOnDeviceUnlockCallback = null;
        }

        if (mDeviceUnlockedReceiverSubscription != null) {
            mDeviceUnlockedReceiverSubscription.unsubscribe();
            mDeviceUnlockedReceiverSubscription = null;
        }

        if (mExpiryTimerSubscription != null) {
            mExpiryTimerSubscription.unsubscribe();
            mExpiryTimerSubscription = null;
        }

        // The wake lock may already have been released by its timeout, so it is only released
        // while still held.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }
}
