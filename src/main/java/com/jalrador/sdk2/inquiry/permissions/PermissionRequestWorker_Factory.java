/*
 * Builds a PermissionRequestWorker from four providers: a string-keyed activity result launcher, a
 * Context, a Permission and a TrackingEventsLogger. get pulls one value from each provider and
 * passes them to newInstance. newInstance is the only place here that calls the worker's
 * constructor, so the argument order is fixed there. The two create overloads differ only in
 * whether they receive javax.inject or Dagger providers.
 */
package com.jalrador.sdk2.inquiry.permissions;

import android.content.Context;

import androidx.activity.result.ActivityResultLauncher;

import com.jalrador.sdk2.inquiry.tracking.TrackingEventsLogger;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class PermissionRequestWorker_Factory implements Factory<PermissionRequestWorker> {
  private final Provider<ActivityResultLauncher<String>> requestPermissionsLauncherProvider;

  private final Provider<Context> contextProvider;

  private final Provider<Permission> permissionProvider;

  private final Provider<TrackingEventsLogger> trackingEventsLoggerProvider;

  public PermissionRequestWorker_Factory(
      Provider<ActivityResultLauncher<String>> requestPermissionsLauncherProvider,
      Provider<Context> contextProvider, Provider<Permission> permissionProvider,
      Provider<TrackingEventsLogger> trackingEventsLoggerProvider) {
    this.requestPermissionsLauncherProvider = requestPermissionsLauncherProvider;
    this.contextProvider = contextProvider;
    this.permissionProvider = permissionProvider;
    this.trackingEventsLoggerProvider = trackingEventsLoggerProvider;
  }

  @Override
  public PermissionRequestWorker get() {
    // A new worker is built on every call, since nothing is cached in this factory. The providers
    // are read in constructor order, launcher first and logger last.
    return newInstance(requestPermissionsLauncherProvider.get(), contextProvider.get(), permissionProvider.get(), trackingEventsLoggerProvider.get());
  }

  public static PermissionRequestWorker_Factory create(
      javax.inject.Provider<ActivityResultLauncher<String>> requestPermissionsLauncherProvider,
      javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<Permission> permissionProvider,
      javax.inject.Provider<TrackingEventsLogger> trackingEventsLoggerProvider) {
    // Each javax.inject.Provider is wrapped with asDaggerProvider, so the fields hold one provider
    // type whichever overload is used.
    return new PermissionRequestWorker_Factory(Providers.asDaggerProvider(requestPermissionsLauncherProvider), Providers.asDaggerProvider(contextProvider), Providers.asDaggerProvider(permissionProvider), Providers.asDaggerProvider(trackingEventsLoggerProvider));
  }

  public static PermissionRequestWorker_Factory create(
      Provider<ActivityResultLauncher<String>> requestPermissionsLauncherProvider,
      Provider<Context> contextProvider, Provider<Permission> permissionProvider,
      Provider<TrackingEventsLogger> trackingEventsLoggerProvider) {
    return new PermissionRequestWorker_Factory(requestPermissionsLauncherProvider, contextProvider, permissionProvider, trackingEventsLoggerProvider);
  }

  public static PermissionRequestWorker newInstance(
      ActivityResultLauncher<String> requestPermissionsLauncher, Context context,
      Permission permission, TrackingEventsLogger trackingEventsLogger) {
    // Usable without any providers, for example when all four values are already at hand.
    return new PermissionRequestWorker(requestPermissionsLauncher, context, permission, trackingEventsLogger);
  }
}
