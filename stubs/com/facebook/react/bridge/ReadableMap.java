// Stand-in for React Native's ReadableMap: a JS object seen from Java, backed by a plain map (stubs/, see README).
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
  boolean hasKey(String name);

  /** Null when the key is missing or null. */
  String getString(String name);

  /** Throws NoSuchElementException when the key is missing or null. */
  boolean getBoolean(String name);

  ReadableMap getMap(String name);

  ReadableArray getArray(String name);

  ReadableMapKeySetIterator keySetIterator();

  /** Nested maps and arrays become HashMap and ArrayList. */
  HashMap<String, Object> toHashMap();
}
