// Stand-in for React Native's ReactContextBaseJavaModule: a module holding its ReactApplicationContext, which may be null (stubs/, see README).
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule extends BaseJavaModule {
  private final ReactApplicationContext mReactApplicationContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    mReactApplicationContext = reactContext;
  }

  protected final ReactApplicationContext getReactApplicationContext() {
    return mReactApplicationContext;
  }

  /** The context's current activity; null when there is none or no context. */
  protected final Activity getCurrentActivity() {
    return mReactApplicationContext == null ? null : mReactApplicationContext.getCurrentActivity();
  }
}
