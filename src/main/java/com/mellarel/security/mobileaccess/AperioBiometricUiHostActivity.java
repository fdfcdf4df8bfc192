/*
 * Starts a translucent host activity and hands its instance to callers through a static subject.
 * start creates a fresh subject, posts the launch to the main looper after 50 ms and returns the
 * subject, and onCreate emits the created instance to it. Because the subject is static, each call
 * to start replaces the one an earlier caller may still be waiting on.
 */
package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.mellarel.rx.Observable;
import com.mellarel.rx.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public class AperioBiometricUiHostActivity extends FragmentActivity {

	private static PublishSubject<AperioBiometricUiHostActivity>
		onActivityCreated;

	public static Observable<AperioBiometricUiHostActivity> start(Context context) {
		onActivityCreated = PublishSubject.create();

		final Intent activityIntent = new Intent(context, AperioBiometricUiHostActivity.class);
		// Needed when the context is not an Activity, because Android requires this flag to start
		// an activity from such a context.
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Start the activity on the main thread after a 50 ms delay.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(() -> context.startActivity(activityIntent), 50);

		return onActivityCreated;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ggl_activity_translucent);

		// No start call has set up a subject, so nobody is waiting for this instance and it closes
		// at once.
		if (onActivityCreated == null) {
			finish();
			return;
		}
		// Emits this instance once and then completes the subject.
		onActivityCreated.onNext(this);
		onActivityCreated.onCompleted();
	}

	/**
	 * Closes the activity after duration milliseconds with the transition animation turned off.
	 */
	public void finish(long duration) {
		Observable.timer(duration, TimeUnit.MILLISECONDS).first().subscribe(x -> {
			finish();
			overridePendingTransition(0, 0);
		});
	}
}
