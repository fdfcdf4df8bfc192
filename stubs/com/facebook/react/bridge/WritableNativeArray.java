// Stand-in for React Native's WritableNativeArray: the concrete array, an ArrayList; toString() is its JSON (stubs/, see README).
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
  final List<Object> mValues = new ArrayList<>();

  @Override public int size() { return mValues.size(); }

  @Override public int getInt(int index) { return ((Number) mValues.get(index)).intValue(); }

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> result = new ArrayList<>();
    for (Object value : mValues) result.add(Arguments.toPlain(value));
    return result;
  }

  @Override public void pushMap(ReadableMap map) { mValues.add(map); }

  @Override public String toString() { return Arguments.toJson(this); }
}
