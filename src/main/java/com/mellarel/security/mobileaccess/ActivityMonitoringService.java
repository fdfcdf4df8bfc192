package com.mellarel.security.mobileaccess;

import android.app.Activity;

import com.mellarel.rx.Observable;

/**
 * A service to signal {@code Activity} events related to the current engagement of the
 * user with the application.
 */
interface ActivityMonitoringService {
	/**
	 * Triggers events when an {@code Activity} enters the foreground or otherwise resumes
	 * having user focus.
	 *
	 * @return An {@code Observable} with the {@code Activity} entering the foreground
	 */
	Observable<Activity> applicationEnteredForeground();

	/**
	 * Triggers events when an {@code Activity} leaves the foreground or otherwise loses
	 * user focus.
	 *
	 * @return An {@code Observable} with the {@code Activity} leaving the foreground
	 */
	Observable<Activity> applicationEnteredBackground();

	/**
	 * Check whether there is an {@code Activity} currently in the foreground
	 *
	 * @return True if there is an active {@code Activity}, otherwise false
	 */
	boolean hasActiveActivity();
}
