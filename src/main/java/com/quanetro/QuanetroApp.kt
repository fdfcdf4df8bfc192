/*
 * Exposes a React Native native module whose one JavaScript-callable method answers through a
 * promise with a fixed greeting.
 */
package com.quanetro

import com.common.TLogger
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class QuanetroApp(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    private val logger: TLogger = TLogger(TAG, reactContext)

    override fun getName(): String {
        // JavaScript reaches this module under the name returned here.
        return "QuanetroApp"
    }

    @ReactMethod
    fun hello(options: ReadableMap, promise: Promise) {
        try {

            promise.resolve("hello, world!")

        } catch (e: java.lang.Exception) {

            logger.log("hello error", e.localizedMessage)

            // On an exception the message is logged, and the promise still resolves with null, so
            // the JavaScript caller never sees a rejection.
            promise.resolve(null)
        }
    }

    companion object {
        private const val TAG = "QuanetroApp"
    }
}
