/*
 * React Native module that starts and stops a native screen through the shared app switcher,
 * handing it a new HelloFragment on each start.
 */
package com.vellatix

import com.common.TAppSwitcher
import com.common.TLogger
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class RNVellaTix internal constructor(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    private val logger = TLogger(TAG, context)
    override fun getName(): String {
        return TAG
    }

    @ReactMethod
    fun startApp(promise: Promise) {
        val helloFragment = HelloFragment()
        // The promise resolves right after the hand-off, without waiting for the screen to appear;
        // both methods need TAppSwitcher.shared to be set.
        TAppSwitcher.shared!!.startNativeApp(helloFragment)
        promise.resolve(null)
    }

    @ReactMethod
    fun stopApp(promise: Promise) {
        TAppSwitcher.shared!!.stopNativeApp(null)
        promise.resolve(null)
    }

    companion object {
        private const val TAG = "RNVellaTix"
    }
}
