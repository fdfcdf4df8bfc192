/*
 * Creates the ringing and missed-call notification channels and posts, cancels and replaces call
 * notifications. Each call maps to an ID in [20000, 30000) by hashing its callId, so showing,
 * cancelling and the missed-call notice for one call all use the same slot. The incoming
 * notification links a full-screen intent to IncomingCallActivity and accept/decline broadcasts to
 * CallActionReceiver, with request codes derived from that ID. createChannel must run before
 * either show method posts, because both name their channel by ID.
 */
package com.ixvivik.pace.incoming

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import com.ixvivik.pace.R

object CallNotificationHelper {

    const val CHANNEL_ID = "pace_incoming_call"
    private const val MISSED_CALL_CHANNEL_ID = "pace_missed_call"

    // Unique range for incoming call notifications
    private const val NOTIFICATION_ID_BASE = 20000
    private const val NOTIFICATION_ID_RANGE = 10000  // range [20000, 30000)
    /**
     * 30000 is the first value past the hashed range, so this fallback never equals a per-call ID.
     */
    private const val MISSED_CALL_NOTIFICATION_ID = NOTIFICATION_ID_BASE + NOTIFICATION_ID_RANGE

    /**
     * Android fixes a channel's sound, vibration and importance when the channel is first created.
     * Calling this again with the same IDs updates only the name and description, so changing
     * those settings needs new channel IDs.
     */
    fun createChannel(context: Context) {
        val ringtoneChannel = NotificationChannel(
            CHANNEL_ID,
            "Pace Incoming Calls",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Incoming call notifications for Pace"
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            enableVibration(true)
            // Timings in milliseconds: no initial delay, vibrate 1000, pause 500, vibrate 1000.
            vibrationPattern = longArrayOf(0, 1000, 500, 1000)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }

        // Channel for missed call notifications
        val missedChannel = NotificationChannel(
            MISSED_CALL_CHANNEL_ID,
            "Pace Missed Calls",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Missed call notifications for Pace"
        }

        // With as? and ?., a null NotificationManager means no channel is created and no error is
        // raised.
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        manager?.apply {
            createNotificationChannel(ringtoneChannel)
            createNotificationChannel(missedChannel)
        }
    }

    /**
     * Deterministic notification ID from callId — prevents collision when multiple calls arrive.
     */
    fun getNotificationId(callId: String): Int =
        NOTIFICATION_ID_BASE + (callId.hashCode() and 0x7FFFFFFF) % NOTIFICATION_ID_RANGE

    fun showIncomingCallNotification(context: Context, event: IncomingCallEvent) {
        // The ID is callId.hashCode() with the sign bit masked off, modulo 10000, plus 20000. For
        // example, a hash of -5 becomes 2147483643, which modulo 10000 is 3643, giving 23643.
        val notificationId = getNotificationId(event.callId)
        // Full-screen intent → launches incoming call UI when screen is off/locked
        val fullScreenIntent = Intent(context, IncomingCallActivity::class.java).apply {
            putExtra("callId", event.callId)
            putExtra("callerName", event.callerName)
            putExtra("handle", event.handle)
            // SINGLE_TOP with CLEAR_TOP hands the intent to an existing IncomingCallActivity in
            // the task and clears activities above it, instead of stacking a second instance.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request codes notificationId*4, +1 and +2 keep this call's three PendingIntents apart
        // from each other and from other IDs' intents, so FLAG_UPDATE_CURRENT refreshes extras
        // only for the same call and action. ID 23643 gives 94572, 94573 and 94574.
        val fullScreenPI = PendingIntent.getActivity(
            context, notificationId * 4, fullScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // "接听" action → broadcast accept
        val acceptIntent = Intent(context, CallActionReceiver::class.java).apply {
            action = "com.ixvivik.one.pace.ACTION_ACCEPT_CALL"
            putExtra("callId", event.callId)
        }
        val acceptPI = PendingIntent.getBroadcast(
            context, notificationId * 4 + 1, acceptIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // "拒绝" action → broadcast decline
        val declineIntent = Intent(context, CallActionReceiver::class.java).apply {
            action = "com.ixvivik.one.pace.ACTION_DECLINE_CALL"
            putExtra("callId", event.callId)
        }
        val declinePI = PendingIntent.getBroadcast(
            context, notificationId * 4 + 2, declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val appIconRes = context.applicationInfo.icon

        // An empty callerName falls back to the incoming_call string. Ongoing with no auto-cancel
        // keeps the notification until it is cancelled by ID or the timeout removes it.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(appIconRes)
            .setContentTitle(event.callerName.ifEmpty { context.getString(R.string.incoming_call) })
            .setContentText(event.handle)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setFullScreenIntent(fullScreenPI, true)
            // Tapping the notification also opens IncomingCallActivity
            .setContentIntent(fullScreenPI)
            .addAction(
                android.R.drawable.ic_menu_call,
                context.getString(R.string.accept),
                acceptPI,
            )
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                context.getString(R.string.decline),
                declinePI,
            )
            .setTimeoutAfter(CallQueueManager.CALL_TIMEOUT_MS)
            .build()

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // Posting again for the same callId reuses the ID and replaces the existing notification.
        manager?.notify(notificationId, notification)
    }

    fun cancelNotification(context: Context, callId: String) {
        // Recomputes the ID from callId alone; cancelling an ID with nothing posted does nothing.
        val notificationId = getNotificationId(callId)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        manager?.cancel(notificationId)
    }

    /**
     * Show a missed call notification tappable to open call history.
     */
    fun showMissedCallNotification(context: Context, callerName: String, callId: String = "") {
        val appIconRes = context.applicationInfo.icon
        // With a callId, the notice takes that call's slot and replaces its incoming-call
        // notification; with the empty default, all such notices share 30000 and each replaces the
        // last.
        val notifId = if (callId.isNotEmpty()) getNotificationId(callId) else MISSED_CALL_NOTIFICATION_ID

        // Build an intent to open the launch activity with a flag to navigate to call history
        val launchIntent = context.packageManager
            .getLaunchIntentForPackage(context.packageName)
            ?.apply {
                putExtra("navigateTo", "HISTORY_SCREEN")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

        // Without a launch intent for the package, contentIntent is null and the notification is
        // posted with no tap action.
        val contentIntent = launchIntent?.let { intent ->
            PendingIntent.getActivity(
                context, notifId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        val notification = NotificationCompat.Builder(context, MISSED_CALL_CHANNEL_ID)
            .setSmallIcon(appIconRes)
            .setContentTitle(context.getString(R.string.missed_call))
            .setContentText(callerName.ifEmpty { context.getString(R.string.caller_hung_up) })
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        manager?.notify(notifId, notification)
    }
}
