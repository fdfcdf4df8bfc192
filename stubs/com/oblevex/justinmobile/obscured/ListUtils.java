// Stand-in for the JustIN mobile lock SDK (vendor SDK, not served by any public repository): only the members the
// app calls.
package com.oblevex.justinmobile.obscured;

import java.util.List;

public final class ListUtils {
    private ListUtils() {}

    /** The same elements, each as often, in any order. */
    public static <T> boolean equalContents(List<T> a, List<T> b) {
        if (a.size() != b.size()) {
            return false;
        }
        java.util.List<T> rest = new java.util.ArrayList<>(b);
        for (T item : a) {
            if (!rest.remove(item)) {
                return false;
            }
        }
        return true;
    }
}
