/*
 * Runs BleBackgroundService from the application context. start() launches the service if it is
 * not already running and then binds to it. stop() unbinds from the service and stops it.
 * mIsStarted holds the state the caller last asked for, and mBindInProgress stops a second bind
 * while one is pending. onServiceConnected applies the stored notification and carries out any
 * stop() that arrived while the bind was pending.
 */
package com.mellarel.security.mobileaccess;

import android.app.ActivityManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.mellarel.rx.Observable;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts, binds and stops the BLE background service as needed.
 */
class BleServiceWrapper implements ServiceConnection
{
    private final static Logger LOG = LoggerFactory.getLogger(BleServiceWrapper.class);

    /**
     * The application context is used so that binding is not tied to the lifetime of the caller's
     * context.
     */
    private final Context mApplicationContext;
    private ForegroundNotification mForegroundNotification;
    private BleBackgroundService.BluetoothServiceBinder mBinder;
    private boolean mBindInProgress = false;
    private boolean mIsStarted = false;

    public BleServiceWrapper(Context parentContext)
    {
        mApplicationContext = parentContext.getApplicationContext();
    }

    public void setForegroundNotification(final ForegroundNotification foregroundNotification)
    {
        // The notification is stored so that onServiceConnected can apply it if the bind has not
        // finished yet.
        mForegroundNotification = foregroundNotification;

        // The notification is applied at once only when already bound; otherwise
        // onServiceConnected applies it.
        if (mBinder != null) {
            mBinder.getService().startForeground(mForegroundNotification);
        }
    }

    public boolean isStarted()
    {
        return mIsStarted;
    }

    private boolean isServiceRunning()
    {
        ActivityManager am = (ActivityManager)mApplicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        // Matches on the service class name; stops at the first match and returns false when
        // nothing matches.
        for (ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(BleBackgroundService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    public void stop()
    {
        // The flag is cleared before the binder check so that a pending bind sees it in
        // onServiceConnected and stops there.
        mIsStarted = false;

        // Nothing is bound yet; if a bind is pending, onServiceConnected calls stop again once it
        // completes.
        if (mBinder == null) return;

        mApplicationContext.unbindService(this);

        //Stop underlying service
        mBinder.getService().stopSelf();

        mBinder = null;
    }

    public void start()
    {
        // Already bound: mIsStarted is left unchanged and nothing else happens.
        if (mBinder != null) return;

        mIsStarted = true;

        if (mBindInProgress) {
            //Start is already in progress, no point doing in again, the in progress start will get to the right place eventually
            return;
        }

        // If the service is already running, it is only bound and not started again.
        if (!isServiceRunning()) internalStart();

        // BIND_AUTO_CREATE creates the service if the start above failed or has not taken effect
        // yet.
        mApplicationContext.bindService(new Intent(mApplicationContext, BleBackgroundService.class), this, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
        mBindInProgress = true;
    }

    private void internalStart() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mApplicationContext.startForegroundService(new Intent(mApplicationContext, BleBackgroundService.class));
            else mApplicationContext.startService(new Intent(mApplicationContext, BleBackgroundService.class));
        }
        catch (Exception error) {
            // A retry runs only while mIsStarted is still true, so a stop() during the 5 second
            // wait cancels further attempts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && error instanceof ForegroundServiceStartNotAllowedException) {
                LOG.error("Failed to start service, retrying in 5 seconds - {}", error.getMessage());
                Observable.timer(5, TimeUnit.SECONDS, Clock.wrap(AndroidMainThreadScheduler.instance()))
                    .subscribe(tick -> { if (mIsStarted) internalStart(); });
            } else {
                throw error;
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder)
    {
        mBindInProgress = false;

        // A second connection callback is ignored while a binder is held.
        if (mBinder != null) return;

        mBinder = (BleBackgroundService.BluetoothServiceBinder)iBinder;

        // On connect the notification is applied only on API 26 and above, whereas
        // setForegroundNotification applies it on any API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mForegroundNotification != null) {
            mBinder.getService().startForeground(mForegroundNotification);
        }

        // A stop() that came while the bind was pending takes effect now that the service is bound.
        if (!mIsStarted) stop();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName)
    {
        // mIsStarted is left as it is; a later start() binds again because mBinder is null.
        mBinder = null;
        mBindInProgress = false;
    }
}
