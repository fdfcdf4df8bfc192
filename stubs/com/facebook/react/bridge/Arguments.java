// Stand-in for React Native's Arguments: makes WritableNativeMap/Array, and converts plain Java maps/lists (e.g. parsed
// JSON) into them (stubs/, see README).
package com.facebook.react.bridge;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  public static WritableArray createArray() {
    return new WritableNativeArray();
  }

  /** Nested Map/List become native maps/arrays, numbers become Double (as JS numbers do). */
  public static WritableNativeMap makeNativeMap(Map<String, ?> values) {
    WritableNativeMap map = new WritableNativeMap();
    for (Map.Entry<String, ?> e : values.entrySet()) map.mValues.put(e.getKey(), toNative(e.getValue()));
    return map;
  }

  /** See makeNativeMap. */
  public static WritableNativeArray makeNativeArray(List<?> values) {
    WritableNativeArray array = new WritableNativeArray();
    for (Object value : values) array.mValues.add(toNative(value));
    return array;
  }

  @SuppressWarnings("unchecked")
  private static Object toNative(Object value) {
    if (value instanceof Map) return makeNativeMap((Map<String, ?>) value);
    if (value instanceof List) return makeNativeArray((List<?>) value);
    if (value instanceof Number) return ((Number) value).doubleValue();
    if (value == null || value instanceof String || value instanceof Boolean) return value;
    throw new IllegalArgumentException("not a JS value: " + value.getClass().getName());
  }

  static Object toPlain(Object value) {
    if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
    if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
    return value;
  }

  /** JSON text of a bridge value (strings quoted, maps/arrays as objects/arrays). */
  @SuppressWarnings({"unchecked", "rawtypes"})
  static String toJson(Object value) {
    Object plain = toPlain(value);
    if (plain instanceof Map) return new JSONObject((Map) plain).toString();
    if (plain instanceof Collection) return new JSONArray((Collection) plain).toString();
    if (plain instanceof String) return JSONObject.quote((String) plain);
    return String.valueOf(plain);
  }
}
