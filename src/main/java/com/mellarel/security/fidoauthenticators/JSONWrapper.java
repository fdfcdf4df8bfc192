package com.mellarel.security.fidoauthenticators;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Null-safe navigation over parsed JSON. get(...) never returns null: a missing key, an index out
 * of range or a value of another kind give a wrapper around nothing, whose as...() calls return
 * null, so a chain like {@code json.get("header").get("upv").get("major").asInteger()} needs no checks.
 */
class JSONWrapper {
    private final Object mValue;

    /**
     * Wraps an already parsed value (JSONObject, JSONArray, String, Number, Boolean) or null.
     */
    JSONWrapper(Object value) {
        mValue = value == JSONObject.NULL ? null : value;
    }

    /**
     * Parses JSON text; text that does not parse gives a wrapper around nothing.
     */
    JSONWrapper(String json) {
        this(parse(json));
    }

    private static Object parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONTokener(json).nextValue();
        } catch (JSONException e) {
            return null;
        }
    }

    JSONWrapper get(String key) {
        return new JSONWrapper(mValue instanceof JSONObject ? ((JSONObject) mValue).opt(key) : null);
    }

    JSONWrapper get(int index) {
        return new JSONWrapper(mValue instanceof JSONArray ? ((JSONArray) mValue).opt(index) : null);
    }

    /**
     * @return The wrapped value, or null when there is none.
     */
    Object get() {
        return mValue;
    }

    boolean exists() {
        return mValue != null;
    }

    String asString() {
        return mValue instanceof String ? (String) mValue : null;
    }

    String asStringOrDefault(String defaultValue) {
        String value = asString();
        return value != null ? value : defaultValue;
    }

    /**
     * @return The value when it is a whole number that fits an int, else null.
     */
    Integer asInteger() {
        if (mValue instanceof Integer) {
            return (Integer) mValue;
        }
        if (mValue instanceof Number) {
            Number number = (Number) mValue;
            if (number.doubleValue() == number.intValue()) {
                return number.intValue();
            }
        }
        return null;
    }

    /**
     * @return The array's elements, each wrapped, or null when the value is not an array.
     */
    Collection<JSONWrapper> asCollection() {
        if (!(mValue instanceof JSONArray)) {
            return null;
        }
        JSONArray array = (JSONArray) mValue;
        Collection<JSONWrapper> elements = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            elements.add(new JSONWrapper(array.opt(i)));
        }
        return elements;
    }

    JSONArray asJsonArray() {
        return mValue instanceof JSONArray ? (JSONArray) mValue : null;
    }

    JSONObject asJsonObject() {
        return mValue instanceof JSONObject ? (JSONObject) mValue : null;
    }

    boolean isArray() {
        return mValue instanceof JSONArray;
    }

    boolean isObject() {
        return mValue instanceof JSONObject;
    }

    String asStringOrThrow(String message) throws JSONException {
        String value = asString();
        if (value == null) {
            throw new JSONException(message);
        }
        return value;
    }

    int asIntOrThrow(String message) throws JSONException {
        Integer value = asInteger();
        if (value == null) {
            throw new JSONException(message);
        }
        return value;
    }

    Collection<JSONWrapper> asCollectionOrThrow(String message) throws JSONException {
        Collection<JSONWrapper> value = asCollection();
        if (value == null) {
            throw new JSONException(message);
        }
        return value;
    }

    /**
     * The array's elements as an array of the given type.
     *
     * @throws JSONException when the value is not an array or an element is of another type.
     */
    @SuppressWarnings("unchecked")
    <T> T[] mapToArray(Class<T> type) throws JSONException {
        JSONArray array = asJsonArray();
        if (array == null) {
            throw new JSONException("not an array");
        }
        T[] result = (T[]) Array.newInstance(type, array.length());
        for (int i = 0; i < array.length(); i++) {
            Object element = array.opt(i);
            if (!type.isInstance(element)) {
                throw new JSONException("element " + i + " is not a " + type.getSimpleName());
            }
            result[i] = (T) element;
        }
        return result;
    }

    @Override
    public String toString() {
        return String.valueOf(mValue);
    }
}
