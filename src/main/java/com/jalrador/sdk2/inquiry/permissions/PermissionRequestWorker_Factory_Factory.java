/*
 * Produces PermissionRequestWorker.Factory objects from providers of a Context, a string-keyed
 * activity result launcher and a TrackingEventsLogger. Unlike PermissionRequestWorker_Factory, no
 * Permission is supplied, so the object built here receives only those three values in its
 * constructor. get reads each provider once per call and forwards the values to newInstance.
 */
package com.jalrador.sdk2.inquiry.permissions;

import android.content.Context;

import androidx.activity.result.ActivityResultLauncher;

import com.jalrador.sdk2.inquiry.tracking.TrackingEventsLogger;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class PermissionRequestWorker_Factory_Factory implements Factory<PermissionRequestWorker.Factory> {
  private final Provider<Context> contextProvider;

  private final Provider<ActivityResultLauncher<String>> requestPermissionsLauncherProvider;

  private final Provider<TrackingEventsLogger> trackingEventsLoggerProvider;

  /**
   * Parameters come context first, then launcher, unlike PermissionRequestWorker_Factory, which
   * takes the launcher first. Both create overloads and newInstance follow this class's own order.
   */
  public PermissionRequestWorker_Factory_Factory(Provider<Context> contextProvider,
      Provider<ActivityResultLauncher<String>> requestPermissionsLauncherProvider,
      Provider<TrackingEventsLogger> trackingEventsLoggerProvider) {
    this.contextProvider = contextProvider;
    this.requestPermissionsLauncherProvider = requestPermissionsLauncherProvider;
    this.trackingEventsLoggerProvider = trackingEventsLoggerProvider;
  }

  @Override
  public PermissionRequestWorker.Factory get() {
    // A new PermissionRequestWorker.Factory is built on each call, since nothing is cached in this
    // class.
    return newInstance(contextProvider.get(), requestPermissionsLauncherProvider.get(), trackingEventsLoggerProvider.get());
  }

  public static PermissionRequestWorker_Factory_Factory create(
      javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<ActivityResultLauncher<String>> requestPermissionsLauncherProvider,
      javax.inject.Provider<TrackingEventsLogger> trackingEventsLoggerProvider) {
    // Wraps each javax.inject.Provider with asDaggerProvider before storing it.
    return new PermissionRequestWorker_Factory_Factory(Providers.asDaggerProvider(contextProvider), Providers.asDaggerProvider(requestPermissionsLauncherProvider), Providers.asDaggerProvider(trackingEventsLoggerProvider));
  }

  public static PermissionRequestWorker_Factory_Factory create(Provider<Context> contextProvider,
      Provider<ActivityResultLauncher<String>> requestPermissionsLauncherProvider,
      Provider<TrackingEventsLogger> trackingEventsLoggerProvider) {
    return new PermissionRequestWorker_Factory_Factory(contextProvider, requestPermissionsLauncherProvider, trackingEventsLoggerProvider);
  }

  public static PermissionRequestWorker.Factory newInstance(Context context,
      ActivityResultLauncher<String> requestPermissionsLauncher,
      TrackingEventsLogger trackingEventsLogger) {
    return new PermissionRequestWorker.Factory(context, requestPermissionsLauncher, trackingEventsLogger);
  }
}
