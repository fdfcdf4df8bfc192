/*
 * Launches an activity in a new task and hands the created instance to an Rx subscriber. start
 * registers a one-shot hook under a random launch token in a static map, then starts the activity
 * with that token as an extra. onCreate looks the token up, removes it and runs the hook, which
 * emits the activity and completes. Unsubscribing finishes the activity.
 */
package com.mellarel.security.mobileaccess;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.mellarel.rx.Observable;
import com.mellarel.rx.Subscription;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class FidoHostActivity extends Activity {
    private static final Object mLock = new Object();
    /**
     * Hooks keyed by launch token, guarded by mLock because start runs on the subscribing thread
     * while onCreate runs on the main thread.
     */
    private static final Map<String, Runnable1<FidoHostActivity>> mActivityHooks = new HashMap<>();

    static Observable<FidoHostActivity> start(final Context context) {
        return Observable.unsafeCreate(subscriber -> {
            // Generate launch token
            String launchToken = UUID.randomUUID().toString();

            // Register activity hook to be executed once FidoHostActivity is launched
            // Stash subscriber in unsubscribe closure
            synchronized (mLock) {
                mActivityHooks.put(launchToken, activity -> {
                    // Associate launched activity with observable
                    subscriber.add(new Subscription() {
                        private boolean mIsUnsubscribed = false;

                        @Override
                        public void unsubscribe() {
                            mIsUnsubscribed = true;
                            activity.finish(0);
                        }

                        @Override
                        public boolean isUnsubscribed() {
                            return mIsUnsubscribed;
                        }
                    });
                    subscriber.onNext(activity);
                    subscriber.onCompleted();
                });
            }

            // Start FidoHostActivity on the main thread after a short delay
            Intent intent = new Intent(context, FidoHostActivity.class);
            intent.putExtra("launchToken", launchToken);
            // Required by Android to start an activity from a context that is not itself an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Starts the activity on the main looper 50 ms after subscription; the hook is already
            // in the map by then.
            new Handler(Looper.getMainLooper()).postDelayed(() -> context.startActivity(intent), 50);
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ggl_activity_translucent);

        // Get launch token
        String launchToken = getIntent().getStringExtra("launchToken");
        // A launch without a token, or with an unknown or already used token, just shows the
        // layout and emits nothing.
        if (launchToken == null) {
            return;
        }

        // Get and execute launch hook
        Runnable1<FidoHostActivity> activityHook;
        synchronized (mLock) {
            activityHook = mActivityHooks.get(launchToken);
            // Removing the entry makes each hook run at most once, even if the activity is created
            // again with the same intent.
            mActivityHooks.remove(launchToken);
        }
        if (activityHook == null) {
            return;
        }
        activityHook.call(this);
    }

    /**
     * Clears the exit animation, then finishes the activity and removes its task once the timer of
     * delay milliseconds fires.
     */
    void finish(long delay) {
        // Disable exit animation
        overridePendingTransition(0, 0);

        // Finish after specified delay
        Observable.timer(delay, TimeUnit.MILLISECONDS)
                .first()
                .subscribe(__ -> finishAndRemoveTask());
    }
}
