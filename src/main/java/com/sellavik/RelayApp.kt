/*
 * React Native module exposing a single hello method that resolves its promise with a fixed
 * greeting.
 */
package com.sellavik

import com.common.TLogger
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class RelayApp internal constructor(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    private val logger = TLogger(TAG, context)
    /**
     * React Native exposes the module to JavaScript under this name.
     */
    override fun getName(): String {
        return TAG
    }

    @ReactMethod
    fun hello(options: ReadableMap, promise: Promise) {
        // On an exception the error is logged and the promise resolves with null rather than being
        // rejected.
        try {
            promise.resolve("hello, world!")
        } catch (e: Exception) {
            logger.log("hello error", e.localizedMessage)
            promise.resolve(null)
        }
    }

    companion object {
        private const val TAG = "RelayApp"
    }
}
