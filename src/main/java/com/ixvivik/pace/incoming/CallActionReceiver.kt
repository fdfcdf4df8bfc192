/*
 * Receives the accept and decline buttons of the incoming-call notification and hands them to
 * CallQueueManager for the call named by the callId extra.
 */
package com.ixvivik.pace.incoming

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Keeps no state of its own; each broadcast is handled on its own.
 */
class CallActionReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "CallActionReceiver"
        /**
         * The notification buttons' intents must carry exactly these action strings; anything else
         * is only logged.
         */
        const val ACTION_ACCEPT_CALL = "com.ixvivik.one.pace.ACTION_ACCEPT_CALL"
        const val ACTION_DECLINE_CALL = "com.ixvivik.one.pace.ACTION_DECLINE_CALL"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without a callId are dropped before the action is checked.
        val callId = intent.getStringExtra("callId") ?: return
        when (intent.action) {
            ACTION_ACCEPT_CALL -> {
                // The queue learns of the accept before the app is brought to the front.
                CallQueueManager.onCallAccepted(context, callId)
                openApp(context)
            }
            ACTION_DECLINE_CALL -> CallQueueManager.onCallDeclined(context, callId)
            else -> Log.w(TAG, "Unknown action ${intent.action}")
        }
    }

    private fun openApp(context: Context) {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP brings an
        // existing launcher activity forward instead of stacking another.
        launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        context.startActivity(launchIntent)
    }
}
