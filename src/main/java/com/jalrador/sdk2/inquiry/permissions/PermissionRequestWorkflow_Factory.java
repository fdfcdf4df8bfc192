/*
 * Builds PermissionRequestWorkflow instances from providers of an application Context, a
 * PermissionRequestWorker.Factory, a DeviceFeatureRequestWorkflow and a TrackingEventsLogger. The
 * worker factory it takes is the same type that PermissionRequestWorker_Factory_Factory builds.
 * get reads each provider once per call and hands the values to newInstance, the single place here
 * that calls the workflow's constructor. Either create overload yields an equivalent factory; the
 * javax one first adapts its providers.
 */
package com.jalrador.sdk2.inquiry.permissions;

import android.content.Context;

import com.jalrador.sdk2.inquiry.tracking.TrackingEventsLogger;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class PermissionRequestWorkflow_Factory implements Factory<PermissionRequestWorkflow> {
  private final Provider<Context> applicationContextProvider;

  private final Provider<PermissionRequestWorker.Factory> permissionRequestWorkerFactoryProvider;

  private final Provider<DeviceFeatureRequestWorkflow> deviceFeatureRequestWorkflowProvider;

  private final Provider<TrackingEventsLogger> trackingEventsLoggerProvider;

  public PermissionRequestWorkflow_Factory(Provider<Context> applicationContextProvider,
      Provider<PermissionRequestWorker.Factory> permissionRequestWorkerFactoryProvider,
      Provider<DeviceFeatureRequestWorkflow> deviceFeatureRequestWorkflowProvider,
      Provider<TrackingEventsLogger> trackingEventsLoggerProvider) {
    this.applicationContextProvider = applicationContextProvider;
    this.permissionRequestWorkerFactoryProvider = permissionRequestWorkerFactoryProvider;
    this.deviceFeatureRequestWorkflowProvider = deviceFeatureRequestWorkflowProvider;
    this.trackingEventsLoggerProvider = trackingEventsLoggerProvider;
  }

  @Override
  public PermissionRequestWorkflow get() {
    // Builds a new workflow on every call. The DeviceFeatureRequestWorkflow provider is asked each
    // time too, so whether workflows share one instance depends on how that provider is bound.
    return newInstance(applicationContextProvider.get(), permissionRequestWorkerFactoryProvider.get(), deviceFeatureRequestWorkflowProvider.get(), trackingEventsLoggerProvider.get());
  }

  public static PermissionRequestWorkflow_Factory create(
      javax.inject.Provider<Context> applicationContextProvider,
      javax.inject.Provider<PermissionRequestWorker.Factory> permissionRequestWorkerFactoryProvider,
      javax.inject.Provider<DeviceFeatureRequestWorkflow> deviceFeatureRequestWorkflowProvider,
      javax.inject.Provider<TrackingEventsLogger> trackingEventsLoggerProvider) {
    // asDaggerProvider adapts each javax.inject.Provider, so the stored fields hold a single
    // provider type.
    return new PermissionRequestWorkflow_Factory(Providers.asDaggerProvider(applicationContextProvider), Providers.asDaggerProvider(permissionRequestWorkerFactoryProvider), Providers.asDaggerProvider(deviceFeatureRequestWorkflowProvider), Providers.asDaggerProvider(trackingEventsLoggerProvider));
  }

  public static PermissionRequestWorkflow_Factory create(
      Provider<Context> applicationContextProvider,
      Provider<PermissionRequestWorker.Factory> permissionRequestWorkerFactoryProvider,
      Provider<DeviceFeatureRequestWorkflow> deviceFeatureRequestWorkflowProvider,
      Provider<TrackingEventsLogger> trackingEventsLoggerProvider) {
    return new PermissionRequestWorkflow_Factory(applicationContextProvider, permissionRequestWorkerFactoryProvider, deviceFeatureRequestWorkflowProvider, trackingEventsLoggerProvider);
  }

  public static PermissionRequestWorkflow newInstance(Context applicationContext,
      PermissionRequestWorker.Factory permissionRequestWorkerFactory,
      DeviceFeatureRequestWorkflow deviceFeatureRequestWorkflow,
      TrackingEventsLogger trackingEventsLogger) {
    // Argument order must match the constructor: context, worker factory, device feature workflow,
    // logger.
    return new PermissionRequestWorkflow(applicationContext, permissionRequestWorkerFactory, deviceFeatureRequestWorkflow, trackingEventsLogger);
  }
}
