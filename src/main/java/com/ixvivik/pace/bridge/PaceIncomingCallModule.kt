/*
 * Passes native incoming-call signals to JavaScript through RCTDeviceEventEmitter as
 * "PaceIncomingCall", "JPushTokenChanged" and "PaceCallAction". The companion's static emitters
 * reach the bridge through a weak reference that each new module instance sets in init, so native
 * code without a module handle can call them. When there is no active React instance, or an emit
 * throws, the value is parked in companion state. JS's addListener call later replays it through
 * flushPendingEvents. Display events and token values keep only the latest one, while call actions
 * queue in order.
 */
package com.ixvivik.pace.bridge

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.ixvivik.pace.incoming.IncomingCallEvent
import com.ixvivik.pace.incoming.IncomingCallHandler
import com.ixvivik.pace.push.JpushInitializer
import java.lang.ref.WeakReference

class PaceIncomingCallModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        @Volatile
        private var pendingEvent: IncomingCallEvent? = null
        @Volatile
        private var pendingJpushRegistrationId: String? = null
        @Volatile
        private var reactContextRef: WeakReference<ReactApplicationContext>? = null

        fun emitDidDisplayIncomingCall(event: IncomingCallEvent) {
            val ctx = reactContextRef?.get()
            if (ctx != null && ctx.hasActiveReactInstance()) {
                val payload = Arguments.createMap().apply {
                    putString("roomName", event.roomName)
                    putString("offerId", event.offerId)
                    putString("function", event.function)
                    putString("encryptedToken", event.encryptedToken)
                }

                val params = Arguments.createMap().apply {
                    putString("callUUID", event.callId)
                    putString("handle", event.handle)
                    putString("localizedCallerName", event.callerName)
                    putString("hasVideo", "0")
                    putString("fromPushKit", "0")
                    putMap("payload", payload)
                }

                try {
                    ctx.getJSModule(
                        com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
                    ).emit("PaceIncomingCall", params)

                    // Cleared only after a successful emit, so a replay from flushPendingEvents
                    // that fails again leaves the event pending.
                    pendingEvent = null
                } catch (e: Exception) {
                    pendingEvent = event
                }
            } else {
                pendingEvent = event
            }
        }

        fun emitJpushRegistrationId(registrationId: String) {
            val ctx = reactContextRef?.get()
            if (ctx != null && ctx.hasActiveReactInstance()) {
                try {
                    ctx.getJSModule(
                        com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
                    ).emit("JPushTokenChanged", registrationId)
                    pendingJpushRegistrationId = null
                } catch (e: Exception) {
                    pendingJpushRegistrationId = registrationId
                }
            } else {
                pendingJpushRegistrationId = registrationId
            }
        }

        /**
         * Emits a call event to JS so JS can handle the navigation/WebSocket.
         * If the RN bridge is not ready yet, the action is queued and flushed
         * when JS calls addListener (i.e., after it registers its listener).
         */
        private val pendingCallActions = mutableListOf<Pair<String, String>>() // (eventName, callId)

        fun emitCallEvent(eventName: String, callId: String) {
            val ctx = reactContextRef?.get()
            if (ctx != null && ctx.hasActiveReactInstance()) {
                val params = Arguments.createMap().apply {
                    putString("event", eventName)
                    putString("callUUID", callId)
                }
                try {
                    ctx.getJSModule(
                        com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
                    ).emit("PaceCallAction", params)
                } catch (e: Exception) {
                    // Every access to pendingCallActions is synchronized on the list itself, here
                    // and in flushPendingEvents.
                    synchronized(pendingCallActions) { pendingCallActions.add(Pair(eventName, callId)) }
                }
            } else {
                synchronized(pendingCallActions) { pendingCallActions.add(Pair(eventName, callId)) }
            }
        }

        /**
         * Called from JS via addListener once the listener is registered.
         * Flushes any queued pending events so they reach JS — even when cold-started
         * from a notification tap or action button.
         */
        fun flushPendingEvents() {
            // Replays go through the normal emitters, so if the bridge is still not ready the
            // value is simply parked again.
            pendingEvent?.let { emitDidDisplayIncomingCall(it) }
            pendingJpushRegistrationId?.let { emitJpushRegistrationId(it) }

            val toFlush: List<Pair<String, String>>
            synchronized(pendingCallActions) {
                // The queue is copied and cleared under the lock, then emitted outside it.
                // emitCallEvent may append to this same list on failure, which would break
                // iteration over the live list. For example, queue [("e1","A"), ("e2","B")] with A
                // failing again ends as [("e1","A")], which waits for the next flush.
                toFlush = pendingCallActions.toList()
                pendingCallActions.clear()
            }
            for ((eventName, callId) in toFlush) {
                emitCallEvent(eventName, callId)
            }
        }
    }

    init {
        // Replaces any earlier reference, so the companion emitters target the context of the most
        // recently constructed module.
        reactContextRef = WeakReference(reactContext)
        IncomingCallHandler.restorePendingCall(reactContext)
    }

    override fun getName(): String = "PaceIncomingCall"

    /**
     * Each call flushes; delivered values are cleared, so later calls resend only what is still
     * pending.
     */
    @ReactMethod
    fun addListener(eventName: String) {
        // Required for RCTDeviceEventEmitter — flush any cold-start events now that JS is listening
        flushPendingEvents()
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Required for RCTDeviceEventEmitter
    }

    @ReactMethod
    fun getJpushRegistrationId(promise: Promise) {
        try {
            // Any exception becomes a rejection with code JPUSH_ERROR; otherwise JS receives
            // whatever value JpushInitializer returns.
            val registrationId = JpushInitializer.getRegistrationId(reactApplicationContext)
            promise.resolve(registrationId)
        } catch (e: Exception) {
            promise.reject("JPUSH_ERROR", "Failed to get registration ID", e)
        }
    }
}
