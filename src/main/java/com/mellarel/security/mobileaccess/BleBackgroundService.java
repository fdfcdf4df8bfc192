/*
 * Keeps a bindable Android service alive for BLE work and lets it be promoted to a foreground
 * service with a caller-supplied notification. A bound client gets the service instance through
 * the binder and calls startForeground on it. If the platform refuses the foreground start, the
 * same call is retried on the main thread every 5 seconds. onDestroy removes the notification
 * using the same fixed id.
 */
package com.mellarel.security.mobileaccess;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.mellarel.rx.Observable;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BleBackgroundService extends Service
{
    private final static Logger LOG = LoggerFactory.getLogger(BleBackgroundService.class);

    /**
     * The same id is passed to startForeground and to cancel in onDestroy, so the two must stay
     * equal or the notification is left behind.
     */
    private final static int FOREGROUND_NOTIFICATION_ID = 1846124;

    private final BluetoothServiceBinder mBinder = new BluetoothServiceBinder();

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bind gets this single binder, and clients reach the service through getService.
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        LOG.info("BleBackgroundService started");
        // From API 31 the system is told not to recreate the service after killing it; below that
        // it is recreated (START_STICKY).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        LOG.info("BleBackgroundService created");
    }

    void startForeground(final ForegroundNotification notification)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notification.channelId)
                .setOngoing(true)
                .setContentText(notification.body)
                .setColor(notification.colorArgb)
                .setSmallIcon(notification.iconId);
        // A content intent is set only when one is supplied; otherwise tapping the notification
        // opens nothing.
        if (notification.pendingIntent != null) builder.setContentIntent(notification.pendingIntent);

        try {
            // From API 34 the foreground service type must be passed; the connected-device type is
            // used here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                ServiceCompat.startForeground(this, FOREGROUND_NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            else startForeground(FOREGROUND_NOTIFICATION_ID, builder.build());
        } catch (Exception error) {
            LOG.error("Failed to start foreground notification, retrying in 5 seconds {}", error.getMessage());
            // Only ForegroundServiceStartNotAllowedException is retried, and any other failure is
            // rethrown to the caller. A failed retry re-enters this method and schedules another
            // one, so retries continue every 5 seconds until one succeeds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && error instanceof ForegroundServiceStartNotAllowedException) {
                Observable.timer(5, TimeUnit.SECONDS, Clock.wrap(AndroidMainThreadScheduler.instance()))
                    .subscribe(tick -> startForeground(notification));
            } else {
                throw error;
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        LOG.info("BleBackgroundService destroyed");

        // Cancels by the same id used when the notification was posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) notificationManager.cancel(FOREGROUND_NOTIFICATION_ID);
        }
    }

    /**
     * Gives a bound client direct access to this service instance.
     */
    class BluetoothServiceBinder extends Binder
    {
        BleBackgroundService getService()
        {
            return BleBackgroundService.this;
        }
    }
}
