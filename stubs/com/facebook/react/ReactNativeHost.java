// Stand-in for React Native's ReactNativeHost: the Application's settings and its one ReactInstanceManager (stubs/, see README).
package com.facebook.react;

import android.app.Application;
import java.util.List;

public abstract class ReactNativeHost {
  private final Application mApplication;
  private ReactInstanceManager mReactInstanceManager;

  protected ReactNativeHost(Application application) {
    mApplication = application;
  }

  /** Made on first call from getPackages(); the same one afterwards until clear(). */
  public synchronized ReactInstanceManager getReactInstanceManager() {
    if (mReactInstanceManager == null) {
      mReactInstanceManager = new ReactInstanceManager(mApplication, getPackages());
    }
    return mReactInstanceManager;
  }

  /** Destroys the instance manager, if any; the next getReactInstanceManager() makes a new one. */
  public synchronized void clear() {
    if (mReactInstanceManager != null) {
      mReactInstanceManager.destroy();
      mReactInstanceManager = null;
    }
  }

  protected final Application getApplication() {
    return mApplication;
  }

  public abstract boolean getUseDeveloperSupport();

  protected String getJSMainModuleName() {
    return "index";
  }

  protected abstract List<ReactPackage> getPackages();
}
