// Stand-in for React Native's NativeModule: a module the ReactInstanceManager registers by name (stubs/, see README).
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void initialize();

  void invalidate();
}
