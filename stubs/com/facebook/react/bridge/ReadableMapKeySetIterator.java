// Stand-in for React Native's ReadableMapKeySetIterator: walks a ReadableMap's keys (stubs/, see README).
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {
  boolean hasNextKey();

  String nextKey();
}
