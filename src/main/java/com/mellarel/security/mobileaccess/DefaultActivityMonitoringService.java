package com.mellarel.security.mobileaccess;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.mellarel.rx.Observable;
import com.mellarel.rx.subjects.PublishSubject;

/**
 * Follows the application's activities through the Application's lifecycle callbacks: an activity
 * resumed brings the application to the foreground, the last one paused sends it to the
 * background.
 */
class DefaultActivityMonitoringService implements ActivityMonitoringService, Application.ActivityLifecycleCallbacks {
    private final PublishSubject<Activity> mEnteredForeground = PublishSubject.create();
    private final PublishSubject<Activity> mEnteredBackground = PublishSubject.create();
    private int mResumedActivities = 0;

    DefaultActivityMonitoringService(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public Observable<Activity> applicationEnteredForeground() {
        return mEnteredForeground;
    }

    @Override
    public Observable<Activity> applicationEnteredBackground() {
        return mEnteredBackground;
    }

    @Override
    public boolean hasActiveActivity() {
        return mResumedActivities > 0;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        mResumedActivities++;
        if (mResumedActivities == 1) {
            mEnteredForeground.onNext(activity);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if (mResumedActivities > 0) {
            mResumedActivities--;
            if (mResumedActivities == 0) {
                mEnteredBackground.onNext(activity);
            }
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
