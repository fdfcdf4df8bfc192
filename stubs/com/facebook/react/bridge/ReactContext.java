// Stand-in for React Native's ReactContext: module registry, current activity, host lifecycle and activity-event
// dispatch, and JS modules as recording proxies (emitted events are kept and printed) (stubs/, see README).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
  private final CopyOnWriteArraySet<LifecycleEventListener> mLifecycleListeners = new CopyOnWriteArraySet<>();
  private final CopyOnWriteArraySet<ActivityEventListener> mActivityListeners = new CopyOnWriteArraySet<>();
  private final Map<String, NativeModule> mNativeModules = Collections.synchronizedMap(new LinkedHashMap<>());
  private final Map<Class<?>, Object> mJSModules = new ConcurrentHashMap<>();
  private final List<Map.Entry<String, Object>> mEmittedEvents = Collections.synchronizedList(new ArrayList<>());
  private final CatalystInstance mCatalystInstance = this::getJSModule;
  private volatile WeakReference<Activity> mCurrentActivity;
  private volatile boolean mActive;
  private volatile boolean mResumed;

  public ReactContext(Context base) {
    super(base);
  }

  /** Registers the modules by name and marks the instance active (called by ReactInstanceManager). */
  public void setNativeModules(Collection<? extends NativeModule> modules) {
    for (NativeModule module : modules) {
      mNativeModules.put(module.getName(), module);
    }
    mActive = true;
  }

  public NativeModule getNativeModule(String name) {
    return mNativeModules.get(name);
  }

  public <T> T getNativeModule(Class<T> moduleClass) {
    for (NativeModule module : getNativeModules()) {
      if (moduleClass.isInstance(module)) return moduleClass.cast(module);
    }
    return null;
  }

  public List<NativeModule> getNativeModules() {
    synchronized (mNativeModules) {
      return new ArrayList<>(mNativeModules.values());
    }
  }

  /** Ends the instance: invalidates every module; hasActiveReactInstance() is false afterwards. */
  public void destroy() {
    mActive = false;
    for (NativeModule module : getNativeModules()) module.invalidate();
  }

  public boolean hasActiveReactInstance() {
    return mActive;
  }

  public boolean hasActiveCatalystInstance() {
    return mActive;
  }

  public CatalystInstance getCatalystInstance() {
    return mCatalystInstance;
  }

  /**
   * A proxy for the JS interface. Every call is recorded; RCTDeviceEventEmitter.emit(name, data) is recorded as
   * (name, data), any other call as ("Interface.method", [args]). Each is also printed as "event name data".
   */
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    Object proxy = mJSModules.computeIfAbsent(jsInterface, c -> Proxy.newProxyInstance(
        c.getClassLoader(), new Class<?>[] {c}, (self, method, args) -> {
          switch (method.getName()) {
            case "toString": if (args == null) return "JS module " + c.getName(); break;
            case "hashCode": if (args == null) return System.identityHashCode(self); break;
            case "equals": if (args != null && args.length == 1) return self == args[0]; break;
          }
          if (method.getName().equals("emit") && args != null && args.length == 2 && args[0] instanceof String) {
            recordEvent((String) args[0], args[1]);
          } else {
            recordEvent(c.getSimpleName() + "." + method.getName(), args == null ? Collections.emptyList() : Arrays.asList(args));
          }
          return null;
        }));
    return jsInterface.cast(proxy);
  }

  private void recordEvent(String name, Object data) {
    mEmittedEvents.add(new AbstractMap.SimpleImmutableEntry<>(name, data));
    System.out.println("event " + name + " " + Arguments.toJson(data));
  }

  /** The events emitted so far, oldest first, as (name, data) pairs. */
  public List<Map.Entry<String, Object>> getEmittedEvents() {
    synchronized (mEmittedEvents) {
      return new ArrayList<>(mEmittedEvents);
    }
  }

  public void clearEmittedEvents() {
    mEmittedEvents.clear();
  }

  public Activity getCurrentActivity() {
    WeakReference<Activity> ref = mCurrentActivity;
    return ref == null ? null : ref.get();
  }

  public void setCurrentActivity(Activity activity) {
    mCurrentActivity = activity == null ? null : new WeakReference<>(activity);
  }

  /** A listener added while the host is resumed gets onHostResume at once. */
  public void addLifecycleEventListener(LifecycleEventListener listener) {
    mLifecycleListeners.add(listener);
    if (mResumed) listener.onHostResume();
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    mActivityListeners.add(listener);
  }

  public void removeActivityEventListener(ActivityEventListener listener) {
    mActivityListeners.remove(listener);
  }

  public void onHostResume(Activity activity) {
    setCurrentActivity(activity);
    mResumed = true;
    for (LifecycleEventListener l : mLifecycleListeners) l.onHostResume();
  }

  public void onHostPause() {
    mResumed = false;
    for (LifecycleEventListener l : mLifecycleListeners) l.onHostPause();
  }

  public void onHostDestroy() {
    mResumed = false;
    for (LifecycleEventListener l : mLifecycleListeners) l.onHostDestroy();
    setCurrentActivity(null);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener l : mActivityListeners) l.onActivityResult(activity, requestCode, resultCode, data);
  }

  public void onNewIntent(Intent intent) {
    for (ActivityEventListener l : mActivityListeners) l.onNewIntent(intent);
  }

  /** Runs on the main looper: at once if already on it, otherwise posted. */
  public void runOnUiQueueThread(Runnable runnable) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      runnable.run();
    } else {
      new Handler(Looper.getMainLooper()).post(runnable);
    }
  }
}
