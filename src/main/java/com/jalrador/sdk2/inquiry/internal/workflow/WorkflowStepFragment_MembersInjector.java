/*
 * Sets the two injectable fields of an already built WorkflowStepFragment from stored providers. A
 * caller gets an instance from either create overload and calls injectMembers on the fragment. The
 * static inject methods each set one field and need no injector object.
 */
package com.jalrador.sdk2.inquiry.internal.workflow;

import com.squareup.workflow1.ui.ViewRegistry;
import com.jalrador.sdk2.inquiry.shared.systemUiController.SystemUiController;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class WorkflowStepFragment_MembersInjector implements MembersInjector<WorkflowStepFragment> {
  private final Provider<ViewRegistry> viewRegistryProvider;

  private final Provider<SystemUiController> systemUiControllerProvider;

  public WorkflowStepFragment_MembersInjector(Provider<ViewRegistry> viewRegistryProvider,
      Provider<SystemUiController> systemUiControllerProvider) {
    this.viewRegistryProvider = viewRegistryProvider;
    this.systemUiControllerProvider = systemUiControllerProvider;
  }

  public static MembersInjector<WorkflowStepFragment> create(
      Provider<ViewRegistry> viewRegistryProvider,
      Provider<SystemUiController> systemUiControllerProvider) {
    return new WorkflowStepFragment_MembersInjector(viewRegistryProvider, systemUiControllerProvider);
  }

  public static MembersInjector<WorkflowStepFragment> create(
      javax.inject.Provider<ViewRegistry> viewRegistryProvider,
      javax.inject.Provider<SystemUiController> systemUiControllerProvider) {
    // asDaggerProvider adapts each javax.inject.Provider, so both overloads store the same field
    // types.
    return new WorkflowStepFragment_MembersInjector(Providers.asDaggerProvider(viewRegistryProvider), Providers.asDaggerProvider(systemUiControllerProvider));
  }

  @Override
  public void injectMembers(WorkflowStepFragment instance) {
    // Both providers are asked on every call, and any values already in the fields are
    // overwritten; the view registry is set before the system UI controller.
    injectViewRegistry(instance, viewRegistryProvider.get());
    injectSystemUiController(instance, systemUiControllerProvider.get());
  }

  public static void injectViewRegistry(WorkflowStepFragment instance, ViewRegistry viewRegistry) {
    // Direct assignment needs the field to be visible from this package.
    instance.viewRegistry = viewRegistry;
  }

  public static void injectSystemUiController(WorkflowStepFragment instance,
      SystemUiController systemUiController) {
    instance.systemUiController = systemUiController;
  }
}
