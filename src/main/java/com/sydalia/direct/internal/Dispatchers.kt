package com.sydalia.direct.internal

import kotlinx.coroutines.CoroutineDispatcher

/**
 * The dispatcher the SDK's background work runs on.
 */
internal class Dispatchers {
    val defaultDispatcher: CoroutineDispatcher
        get() = Dispatchers2.defaultDispatcher()
}
