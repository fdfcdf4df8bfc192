/*
 * Exposes two promise-based methods to JavaScript as the BoltApp module: one passes a message and
 * optional extra text to a TLogger built once with the module's context, the other reports the
 * device's thermal status as a lowercase string.
 */
package com.mirivo

import android.content.Context
import android.os.Build
import android.os.PowerManager
import com.common.TLogger
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class BoltApp(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    companion object {
        private const val TAG: String = "BoltApp"
    }

    private val logger: TLogger

    init {
        this.logger = TLogger(TAG, context)
    }

    override fun getName(): String {
        return TAG
    }

    /**
     * Resolves with null once the logger call returns, and turns any Exception into a rejection
     * with code ELOGERR and the exception's localized message, so JavaScript can tell success from
     * failure.
     */
    @ReactMethod
    fun logTest(msg: String, extra: String?, promise: Promise) {
        try {
            logger.log(msg, extra)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("ELOGERR", e.localizedMessage)
        }
    }

    @ReactMethod
    fun getThermalStateAsync(promise: Promise) {
        val powerManager =
            this.reactApplicationContext
                .getSystemService(Context.POWER_SERVICE) as PowerManager
        // PowerManager.currentThermalStatus only exists from API 29, so older devices get an
        // unsupported_sdk rejection; newer ones get the lowercase name of the status, e.g.
        // THERMAL_STATUS_SEVERE resolves "severe", and any unlisted value resolves "unknown".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            when (powerManager.currentThermalStatus) {
                PowerManager.THERMAL_STATUS_NONE -> {
                    promise.resolve("none")
                }

                PowerManager.THERMAL_STATUS_LIGHT -> {
                    promise.resolve("light")
                }

                PowerManager.THERMAL_STATUS_MODERATE -> {
                    promise.resolve("moderate")
                }

                PowerManager.THERMAL_STATUS_SEVERE -> {
                    promise.resolve("severe")
                }

                PowerManager.THERMAL_STATUS_CRITICAL -> {
                    promise.resolve("critical")
                }

                PowerManager.THERMAL_STATUS_EMERGENCY -> {
                    promise.resolve("emergency")
                }

                PowerManager.THERMAL_STATUS_SHUTDOWN -> {
                    promise.resolve("shutdown")
                }

                else -> {
                    promise.resolve("unknown")
                }
            }
        } else {
            promise.reject("unsupported_sdk", "unsupported Android version")
        }
    }
}
