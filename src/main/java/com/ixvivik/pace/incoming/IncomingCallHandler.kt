/*
 * Entry point for call events from both push channels. "ADD" brings a new call to the queue and
 * "REMOVE" takes one away (the caller hung up); restorePendingCall tells a new React context about
 * the call that is ringing.
 */
package com.ixvivik.pace.incoming

import android.content.Context
import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.ixvivik.pace.bridge.PaceIncomingCallModule

object IncomingCallHandler {

    private const val TAG = "IncomingCallHandler"

    fun onIncomingCallEvent(context: Context, event: IncomingCallEvent) {
        when (event.action.uppercase()) {
            "ADD" -> CallQueueManager.onNewCall(context, event)
            "REMOVE" -> CallQueueManager.onCallRemoved(context, event.callId)
            else -> Log.w(TAG, "Unknown action ${event.action} for call ${event.callId}")
        }
    }

    fun restorePendingCall(reactContext: ReactApplicationContext) {
        CallQueueManager.getRingingCall()?.let { PaceIncomingCallModule.emitDidDisplayIncomingCall(it) }
    }
}
