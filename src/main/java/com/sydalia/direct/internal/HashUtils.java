/*
 * Folds a string's hash and two ints into one int.
 */
package com.sydalia.direct.internal;

public abstract class HashUtils {
    public static int combineHash(String str, int i, int i2) {
        // Int overflow wraps silently; a null str throws NullPointerException.
        return (str.hashCode() + i) * i2;
    }
}
