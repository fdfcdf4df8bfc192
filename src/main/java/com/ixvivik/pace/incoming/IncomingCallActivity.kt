/*
 * Full-screen incoming-call screen, started by CallQueueManager in the foreground and by the
 * notification's full-screen intent otherwise. Accept and decline go to CallQueueManager; the
 * screen closes itself when ACTION_CALL_CANCELLED names its call (hung up or timed out).
 */
package com.ixvivik.pace.incoming

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.ixvivik.pace.R

class IncomingCallActivity : AppCompatActivity() {

    companion object {
        const val ACTION_CALL_CANCELLED = "com.ixvivik.one.pace.ACTION_CALL_CANCELLED"
    }

    private var callId: String? = null

    private val cancelReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getStringExtra("callId") == callId) finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incoming_call)
        showCall(intent)
        ContextCompat.registerReceiver(
            this, cancelReceiver, IntentFilter(ACTION_CALL_CANCELLED), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        findViewById<android.view.View>(R.id.btnAccept).setOnClickListener { accept() }
        findViewById<android.view.View>(R.id.btnDecline).setOnClickListener { decline() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        showCall(intent)
    }

    override fun onDestroy() {
        unregisterReceiver(cancelReceiver)
        super.onDestroy()
    }

    private fun showCall(intent: Intent) {
        callId = intent.getStringExtra("callId")
        val callerName = intent.getStringExtra("callerName") ?: ""
        findViewById<TextView>(R.id.tvCallerName).text = callerName.ifEmpty { getString(R.string.incoming_call) }
        findViewById<TextView>(R.id.tvHandle).text = intent.getStringExtra("handle") ?: ""
    }

    // finish() comes first: CallQueueManager may ring the next call at once, and its new screen
    // must not be delivered to this closing one.
    private fun accept() {
        val id = callId ?: return finish()
        finish()
        CallQueueManager.onCallAccepted(this, id)
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(it)
        }
    }

    private fun decline() {
        val id = callId ?: return finish()
        finish()
        CallQueueManager.onCallDeclined(this, id)
    }
}
