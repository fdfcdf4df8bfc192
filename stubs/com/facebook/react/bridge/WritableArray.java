// Stand-in for React Native's WritableArray: an array built in Java for JS (stubs/, see README).
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushMap(ReadableMap map);
}
