// Stand-in for React Native's BaseJavaModule: the base of native modules; invalidate() calls onCatalystInstanceDestroy() (stubs/, see README).
package com.facebook.react.bridge;

import java.util.Map;

public abstract class BaseJavaModule implements NativeModule {
  @Override
  public abstract String getName();

  /** Constants exported to JS, or null for none. */
  public Map<String, Object> getConstants() {
    return null;
  }

  @Override
  public void initialize() {}

  @Override
  public void invalidate() {
    onCatalystInstanceDestroy();
  }

  public void onCatalystInstanceDestroy() {}
}
