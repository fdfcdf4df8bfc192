// Stand-in for React Native's ReactApplication: the Application that owns the ReactNativeHost (stubs/, see README).
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
