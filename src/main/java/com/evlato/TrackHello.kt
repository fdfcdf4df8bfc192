/*
 * Exposes a React Native module named TrackHello whose one method, hello, ignores its options and
 * resolves the promise with a fixed greeting. On an exception it logs the message through TLogger
 * and resolves with null instead of rejecting, so JS callers never see a rejected promise from it.
 */
package com.evlato

import com.common.TLogger
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

/** Native module of the TrackHello sub-app; like the other sub-app modules it answers hello. */
class TrackHello(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    private val logger = TLogger(TAG, reactContext)

    override fun getName(): String = TAG

    @ReactMethod
    fun hello(options: ReadableMap, promise: Promise) {
        try {
            promise.resolve("hello, world!")
        } catch (e: Exception) {
            logger.log("hello error", e.localizedMessage)
            promise.resolve(null)
        }
    }

    companion object {
        private const val TAG = "TrackHello"
    }
}
