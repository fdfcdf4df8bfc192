// Stand-in for React Native's ReactInstanceManager: makes the ReactApplicationContext with the packages' native modules
// (no JS engine) and passes host lifecycle, activity results, new intents and back presses to it (stubs/, see README).
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactInstanceManager {
  private final Context mApplicationContext;
  private final List<ReactPackage> mPackages;
  private volatile ReactApplicationContext mCurrentReactContext;
  private volatile boolean mHasStartedCreatingInitialContext;
  private Activity mCurrentActivity;
  private boolean mResumed;
  private DefaultHardwareBackBtnHandler mBackBtnHandler;

  public ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
    mApplicationContext = applicationContext;
    mPackages = new ArrayList<>(packages);
  }

  /**
   * Makes the context once, on the calling thread: modules from every package's createNativeModules, registered
   * by name, then initialize() on each. The current activity, if any, is set on it (and resumed if resumed).
   */
  public synchronized void createReactContext() {
    if (mHasStartedCreatingInitialContext) return;
    mHasStartedCreatingInitialContext = true;
    ReactApplicationContext context = new ReactApplicationContext(mApplicationContext);
    List<NativeModule> modules = new ArrayList<>();
    for (ReactPackage reactPackage : mPackages) modules.addAll(reactPackage.createNativeModules(context));
    context.setNativeModules(modules);
    context.setCurrentActivity(mCurrentActivity);
    mCurrentReactContext = context;
    for (NativeModule module : modules) module.initialize();
    if (mResumed && mCurrentActivity != null) context.onHostResume(mCurrentActivity);
  }

  public boolean hasStartedCreatingInitialContext() {
    return mHasStartedCreatingInitialContext;
  }

  public ReactContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  /** The current context's modules in registration order; empty before the context exists. */
  public List<NativeModule> getNativeModules() {
    ReactContext context = mCurrentReactContext;
    return context == null ? Collections.emptyList() : context.getNativeModules();
  }

  public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler backBtnHandler) {
    mCurrentActivity = activity;
    mBackBtnHandler = backBtnHandler;
    mResumed = true;
    ReactContext context = mCurrentReactContext;
    if (context != null) context.onHostResume(activity);
  }

  /** Ignored unless activity is the current one. */
  public void onHostPause(Activity activity) {
    if (mCurrentActivity != null && activity != mCurrentActivity) return;
    mResumed = false;
    ReactContext context = mCurrentReactContext;
    if (context != null) context.onHostPause();
  }

  /** Ignored unless activity is the current one; afterwards there is no current activity. */
  public void onHostDestroy(Activity activity) {
    if (activity != mCurrentActivity) return;
    mResumed = false;
    mCurrentActivity = null;
    mBackBtnHandler = null;
    ReactContext context = mCurrentReactContext;
    if (context != null) context.onHostDestroy();
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    ReactContext context = mCurrentReactContext;
    if (context != null) context.onActivityResult(activity, requestCode, resultCode, data);
  }

  public void onNewIntent(Intent intent) {
    ReactContext context = mCurrentReactContext;
    if (context != null) context.onNewIntent(intent);
  }

  /**
   * Emits "hardwareBackPress" to JS; with no JS to handle it, the back handler's default runs next, as it would
   * when JS has no listener.
   */
  public void onBackPressed() {
    ReactContext context = mCurrentReactContext;
    if (context != null) {
      context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("hardwareBackPress", null);
    }
    if (mBackBtnHandler != null) mBackBtnHandler.invokeDefaultOnBackPressed();
  }

  /** Invalidates every module and ends the context; hasActiveReactInstance() is then false. */
  public synchronized void destroy() {
    ReactContext context = mCurrentReactContext;
    if (context != null) context.destroy();
    mCurrentReactContext = null;
    mHasStartedCreatingInitialContext = false;
  }
}
