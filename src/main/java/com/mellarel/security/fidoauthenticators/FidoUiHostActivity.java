package com.mellarel.security.fidoauthenticators;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.mellarel.rx.Observable;
import com.mellarel.rx.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

/**
 * An activity used to host FIDO UI prompts.
 */
public class FidoUiHostActivity extends FragmentActivity {
    // Static so that the caller of start() can be told about the activity once it has been created.
    private static PublishSubject<FidoUiHostActivity> onActivityCreated;

    /**
     * Each call replaces the static subject, so only the most recent caller is notified. A
     * PublishSubject does not replay, so the caller must subscribe before onCreate runs.
     */
    static Observable<FidoUiHostActivity> start(Context context) {
        onActivityCreated = PublishSubject.create();
        // NEW_TASK is required when the context passed in is not an Activity.
        Intent intent = new Intent(context, FidoUiHostActivity.class);
        // Launch the activity in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Launch the activity after a short delay.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            context.startActivity(intent);
        }, 50);

        return onActivityCreated;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ggl_activity_translucent);
        // Emits this activity once and completes, so later creations do not reach a completed
        // subscriber.
        onActivityCreated.onNext(this);
        onActivityCreated.onCompleted();
    }

    /**
     * Finish this activity without a transition animation.
     * <p>
     * This method is asynchronous.
     *
     * @param duration The number of millis to delay finishing.
     */
    void finish(long duration) {
        // The zero-valued transitions suppress the exit animation. The actual finish happens after
        // the given delay in milliseconds.
        overridePendingTransition(0, 0);
        Observable.timer(duration, TimeUnit.MILLISECONDS).first().subscribe((ignored) -> {
            finish();
        });
    }
}
