package com.mellarel.security.mobileaccess;

import android.os.Handler;
import android.os.Looper;

import com.mellarel.rx.Scheduler;

class AndroidMainThreadScheduler extends Scheduler {

	private static final AndroidMainThreadScheduler
		sInstance = null;

	private final Handler mHandler;

	/**
	 * Create a new {@code Scheduler} that sends work to the main thread.
	 *
	 * @return A {@code Scheduler} that sends work to the main thread.
	 */
	public static AndroidMainThreadScheduler instance() {
		if (null == sInstance) {
			return new AndroidMainThreadScheduler(Looper.getMainLooper());
		}

		return sInstance;
	}

	private AndroidMainThreadScheduler(Looper looper) {
		mHandler = new Handler(looper);
	}

	@Override
	public Scheduler.Worker createWorker() {
		// Every worker shares this scheduler's Handler on the main looper, so all scheduled work
		// runs on the main thread.
		return new AndroidMainThreadSchedulerWorker(mHandler);
	}
}
