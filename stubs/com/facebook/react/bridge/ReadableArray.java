// Stand-in for React Native's ReadableArray: a JS array seen from Java, backed by a plain list (stubs/, see README).
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
  int size();

  /** Any number (JS numbers arrive as Double) truncated to int. */
  int getInt(int index);

  /** Nested maps and arrays become HashMap and ArrayList. */
  ArrayList<Object> toArrayList();
}
