/*
 * Supplies one Scheduler bound to the main Looper. getInstance builds it on the first call and
 * returns that same object afterwards, and each createWorker call returns a new worker that posts
 * to the single shared Handler, so work from every worker runs on the main thread.
 */
package com.mellarel.security.fidoauthenticators;

import android.os.Handler;
import android.os.Looper;

import com.mellarel.rx.Scheduler;

/**
 * A {@link Scheduler} which executes actions on the Android UI thread.
 */
class AndroidMainThreadScheduler extends Scheduler {
    private final Handler mHandler;

    private static AndroidMainThreadScheduler sInstance;

    private AndroidMainThreadScheduler(Looper looper) {
        mHandler = new Handler(looper);
    }

    static AndroidMainThreadScheduler getInstance() {
        if (sInstance == null) {
            sInstance = new AndroidMainThreadScheduler(Looper.getMainLooper());
        }
        return sInstance;
    }


    @Override
    public Worker createWorker() {
        // Workers share mHandler but each tags its messages with itself, so one worker's
        // unsubscribe only clears its own posts.
        return new AndroidMainThreadSchedulerWorker(mHandler);
    }
}
