/*
 * Exposes the kotlinx coroutines Default dispatcher, whose thread pool every caller shares, for
 * work run off the calling thread.
 */
package com.sydalia.direct.internal;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;

public final class Dispatchers2 {

    public static CoroutineDispatcher defaultDispatcher() {
        return Dispatchers.getDefault();
    }
}
