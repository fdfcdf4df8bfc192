/*
 * Counts the app's started activities from the lifecycle callbacks of the Application it registers
 * with. When the count rises from zero, the starting activity is emitted on the foreground stream.
 * When it falls back to zero, the stopping activity is emitted on the background stream.
 * hasActiveActivity reads the same count.
 */
package com.mellarel.security.mobileaccess;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.mellarel.rx.Observable;
import com.mellarel.rx.subjects.PublishSubject;

/**
 * Follows the app's activities: the app is in the foreground while one of them is started.
 */
class DefaultActivityMonitoringService implements ActivityMonitoringService, Application.ActivityLifecycleCallbacks {
    private final PublishSubject<Activity> mForeground = PublishSubject.create();
    private final PublishSubject<Activity> mBackground = PublishSubject.create();
    /**
     * Started activities not yet stopped; changed only by onActivityStarted and onActivityStopped.
     */
    private int mStartedActivities;

    DefaultActivityMonitoringService(Application application) {
        // Activities that started before this registration are never counted, so their stop can
        // arrive while the count is already zero.
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public Observable<Activity> applicationEnteredForeground() {
        return mForeground;
    }

    @Override
    public Observable<Activity> applicationEnteredBackground() {
        return mBackground;
    }

    @Override
    public boolean hasActiveActivity() {
        return mStartedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old value, so only the step from 0 to 1 emits; a second
        // started activity changes only the count.
        if (mStartedActivities++ == 0) {
            mForeground.onNext(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The count is never taken below zero, so an unmatched stop emits nothing, and only the
        // step from 1 to 0 reports the background.
        if (mStartedActivities > 0 && --mStartedActivities == 0) {
            mBackground.onNext(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
