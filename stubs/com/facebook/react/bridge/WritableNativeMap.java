// Stand-in for React Native's WritableNativeMap: the concrete map, a LinkedHashMap; toString() is its JSON (stubs/, see README).
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public class WritableNativeMap implements WritableMap {
  final Map<String, Object> mValues = new LinkedHashMap<>();

  @Override public boolean hasKey(String name) { return mValues.containsKey(name); }

  @Override public String getString(String name) { return (String) mValues.get(name); }

  @Override
  public boolean getBoolean(String name) {
    Object value = mValues.get(name);
    // A missing key and a null value both throw NoSuchElementException in this stub, whereas React
    // Native throws its own NoSuchKeyException for a missing key.
    if (value == null) throw new NoSuchElementException("no boolean for key " + name);
    return (Boolean) value;
  }

  @Override public ReadableMap getMap(String name) { return (ReadableMap) mValues.get(name); }

  @Override public ReadableArray getArray(String name) { return (ReadableArray) mValues.get(name); }

  @Override
  public ReadableMapKeySetIterator keySetIterator() {
    Iterator<String> keys = new ArrayList<>(mValues.keySet()).iterator();
    return new ReadableMapKeySetIterator() {
      @Override public boolean hasNextKey() { return keys.hasNext(); }

      @Override public String nextKey() { return keys.next(); }
    };
  }

  /** A LinkedHashMap, in insertion order. */
  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> result = new LinkedHashMap<>();
    for (Map.Entry<String, Object> e : mValues.entrySet()) result.put(e.getKey(), Arguments.toPlain(e.getValue()));
    return result;
  }

  @Override public void putString(String key, String value) { mValues.put(key, value); }

  @Override public void putInt(String key, int value) { mValues.put(key, value); }

  @Override public void putDouble(String key, double value) { mValues.put(key, value); }

  @Override public void putBoolean(String key, boolean value) { mValues.put(key, value); }

  @Override public void putMap(String key, ReadableMap value) { mValues.put(key, value); }

  @Override public void putNull(String key) { mValues.put(key, null); }

  @Override public String toString() { return Arguments.toJson(this); }
}
